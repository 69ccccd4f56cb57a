/*
 * Read-only message content: short and full text, image and action URLs, and an optional base64
 * image. getBitmap decodes that image anew on every call and gives null when the field is null.
 */
package com.lordevia.wrapper;

import android.graphics.Bitmap;

import com.lordevia.api.SBUtils;

public class SBMessageData {
    String short_message;
    String full_message;
    String image_url;
    String action_url;
    String image;

    public String getShort_message() {
        return short_message;
    }

    public String getFull_message() {
        return full_message;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getAction_url() {
        return action_url;
    }

    public Bitmap getBitmap() {
        return image == null ? null : SBUtils.base64ToBitmap(image);
    }
}
