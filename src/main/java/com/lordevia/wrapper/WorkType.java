/*
 * Names the two kinds of message work: text or image.
 */
package com.lordevia.wrapper;

public enum WorkType {
    TEXT_MESSAGE,
    IMAGE_MESSAGE;
}
