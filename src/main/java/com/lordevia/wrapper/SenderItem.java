/*
 * Read-only message entry with id, short message and extra data; the getters give plain names to
 * the underscored fields.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

public class SenderItem implements Serializable {
    String msg_id;
    String msg_short_message;
    String msg_extra_data;

    public String getMessageId() {
        return msg_id;
    }

    public String getShortMessage() {
        return msg_short_message;
    }

    public String getMessageExtra() {
        return msg_extra_data;
    }
}
