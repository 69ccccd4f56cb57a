/*
 * Keeps only the Context passed in; no method here reads it.
 */
package com.lordevia.wrapper;

import android.content.Context;

public class SBConfig {
    private Context mContext;

    public SBConfig(Context context) {
        mContext = context;
    }
}
