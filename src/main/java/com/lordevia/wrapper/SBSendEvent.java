/*
 * A sender code with a timestamp and a receive count that addReceiveCount raises by one.
 */
package com.lordevia.wrapper;

public class SBSendEvent {
    String sender_code;
    long timestamp;
    long receive_count;

    public long getTimestamp() {
        return timestamp;
    }

    public void addReceiveCount() {
        receive_count++;
    }
}
