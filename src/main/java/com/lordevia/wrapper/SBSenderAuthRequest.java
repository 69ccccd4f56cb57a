/*
 * Serializable auth request body that Gson writes under the keys cid, uid, bid, mid and otp. The
 * constructor computes the otp from the secret through OtpHelper.generateOtp at creation time,
 * lets its exceptions propagate, and keeps no copy of the secret.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SBSenderAuthRequest implements Serializable {

    @SerializedName("cid")
    String companyId;

    @SerializedName("uid")
    String userId;

    @SerializedName("bid")
    String branchId;

    @SerializedName("mid")
    String messageId;

    @SerializedName("otp")
    String otp;

    public SBSenderAuthRequest(String companyId, String userId, String branchId, String messageId, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        this.messageId = messageId;
        this.otp = OtpHelper.generateOtp(secret);
    }
}
