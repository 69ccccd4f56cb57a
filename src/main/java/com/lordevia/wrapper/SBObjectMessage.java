/*
 * Public mutable holder of a nullable Integer key, a value and a position.
 */
package com.lordevia.wrapper;

public class SBObjectMessage {
    public Integer key;
    public String value;
    public int position;
}
