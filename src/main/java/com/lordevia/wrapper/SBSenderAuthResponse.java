/*
 * Read-only status and otp strings of an auth response, with getters only.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

public class SBSenderAuthResponse implements Serializable {
    String status;
    String otp;

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
