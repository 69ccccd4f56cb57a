/*
 * Static helpers: converts between base64 text and Bitmaps, loads the library's not-found image,
 * checks the receiver service's permission list, and splits a long into two ints and joins them
 * back.
 */
package com.lordevia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.sb.sonicboomlibrary.R;

import java.io.ByteArrayOutputStream;

public class SBUtils {

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory returns
     * null when the bytes are not an image it can read.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT adds line breaks,
     * which the DEFAULT decode in base64ToBitmap accepts.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap getImageNotFound(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.notfound);
    }

    /**
     * An empty permission list yields true; the first permission not granted ends the loop with
     * false.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : SBAPIReceiverService.PERMISSIONS) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits a long into {remainder, multiplier} of Integer.MAX_VALUE; decodeMessage joins them.
     */
    public static int[] multiplexMessage(long value) {
        // Example: 5000000000 gives {705032706, 2}, since 2 × 2147483647 = 4294967294. Java's /
        // and % truncate toward zero, so -42 gives {-42, 0}.
        return new int[]{(int) (value % Integer.MAX_VALUE), (int) (value / Integer.MAX_VALUE)};
    }

    public static long decodeMessage(int num, int multiplier, int isNegative) {
        // Example: (705032706, 2, 0) gives 4294967294 + 705032706 = 5000000000; a nonzero
        // isNegative negates the sum, so (42, 0, 1) gives -42.
        long value = (long) multiplier * Integer.MAX_VALUE + num;
        return isNegative != 0 ? -value : value;
    }
}
