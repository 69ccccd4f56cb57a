/*
 * Builds the request body that sends a company, user and branch identifier together with a
 * one-time password. The Gson annotations map each field to a short JSON key. The constructor that
 * takes a secret derives the password through OtpHelper.generateOtp.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SBSenderRequest implements Serializable {

    @SerializedName("cid")
    String companyId;

    @SerializedName("uid")
    String userId;

    @SerializedName("bid")
    String branchId;

    @SerializedName("otp")
    String otp;


    public SBSenderRequest(String companyId, String userId, String branchId, String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        this.companyId = companyId;
        this.userId = userId;
        this.branchId = branchId;
        // The password is computed once, from the time at construction, and is never refreshed;
        // any exception from OtpHelper leaves the object unbuilt.
        this.otp = OtpHelper.generateOtp(secret);
    }



    /**
     * Leaves every field null, for deserializers that fill fields by reflection.
     */
    public SBSenderRequest() {
    }






}
