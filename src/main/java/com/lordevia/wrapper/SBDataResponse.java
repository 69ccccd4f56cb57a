/*
 * Models a JSON response read through Gson: a numeric status plus a string map under the "data"
 * key, with getters that pull the short message, full message and image URL out of that map.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class SBDataResponse implements Serializable {

    public static final int STATUS_UNKNOWN_ERROR = 0;
    public static final int STATUS_SUCCESS = 1;

    public static final String KEY_SHORT_MESSAGE = "msg_short_message";
    public static final String KEY_FULL_MESSAGE = "msg_full_message";
    public static final String KEY_IMAGE_URL = "msg_image_url";

    @SerializedName("data")
    HashMap<String, String> messageData;
    Integer status;

    public HashMap<String, String> getMessageData() {
        return messageData;
    }

    public void setMessageData(HashMap<String, String> messageData) {
        this.messageData = messageData;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * These return null for an absent key and throw NullPointerException when messageData itself
     * is null, as after parsing a response without "data".
     */
    public String getShortMessage() {
        return messageData.get(KEY_SHORT_MESSAGE);
    }

    public String getFullMessage() {
        return messageData.get(KEY_FULL_MESSAGE);
    }

    public String getImageUrl() {
        return messageData.get(KEY_IMAGE_URL);
    }
}
