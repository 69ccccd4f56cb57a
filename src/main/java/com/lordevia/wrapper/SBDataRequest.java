/*
 * Serializable request body whose fields Gson writes under the short keys cid, mid, sid, uid and
 * otp. The constructor computes the otp once from the secret through OtpHelper.generateOtp, and
 * any exception it throws aborts construction. The secret itself is not stored.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SBDataRequest implements Serializable {

    @SerializedName("cid")
    String companyId;

    @SerializedName("mid")
    String messageId;

    @SerializedName("sid")
    String senderId;

    @SerializedName("uid")
    String userId;

    @SerializedName("otp")
    String otp;

    public SBDataRequest(String companyId, String messageId, String senderId, String userId, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.messageId = messageId;
        this.senderId = senderId;
        this.userId = userId;
        this.otp = OtpHelper.generateOtp(secret);
    }
}
