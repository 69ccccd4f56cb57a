/*
 * Produces time-based one-time passwords from a shared secret with
 * TimeBasedOneTimePasswordGenerator, using the secret's bytes directly as key material.
 * generateOtp takes network time from SntpClient, rounds it to the minute and uses the minute
 * before. generateOtpOffline uses the device clock unrounded. main prints the passwords for the
 * current and next network minute for manual checking.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import org.apache.commons.lang3.time.DateUtils;

public class OtpHelper {

    /**
     * The %06d format zero-pads each printed password to six digits.
     */
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException {

        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();

        KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
        // Key generation
        byte[] keyEncoded = "samplekey".getBytes();
        keyGenerator.init(512);
        Key secretKey = new SecretKeySpec(keyEncoded, "AES");


        // DateUtils.round goes to the nearest minute: 12:00:29 gives 12:00, and 12:00:31 gives
        // 12:01.
        Date now = DateUtils.round(SntpClient.getDate(), Calendar.MINUTE);

        Date later = DateUtils.round( new Date( now.getTime() + 1000 * 60 ), Calendar.MINUTE);

        System.out.println("Secret Key : "  + secretKey.getEncoded());
        System.out.println("Now: "  + now.toString());
        System.out.println("Later: "  + later.toString());

        System.out.format("Current password: %06d\n", totp.generateOneTimePassword(secretKey, now ));
        System.out.format("Future password:  %06d\n", totp.generateOneTimePassword(secretKey, later ));



    }

    /**
     * Returns a six-digit string for the minute before the rounded network time. For example, a
     * network time of 10:15:40 rounds to 10:16, so the password is for 10:15. A null secret throws
     * NullPointerException.
     */
    public static String generateOtp(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {

        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();

        KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
        // Key generation
        byte[] keyEncoded = secret.getBytes();
        keyGenerator.init(512);
        // The key bytes come from the platform default charset, so the verifying side must encode
        // the secret the same way.
        Key secretKey = new SecretKeySpec(keyEncoded, "AES");


        Date now = DateUtils.round(SntpClient.getDate(), Calendar.MINUTE);

        // the password is generated for the previous minute
        Date later = DateUtils.round( new Date( now.getTime() - 1000 * 60), Calendar.MINUTE);

        System.out.println("Secret Key : "  + secretKey.getEncoded());
        System.out.println("Now: "  + now.toString());

        String otpString = String.valueOf(totp.generateOneTimePassword(secretKey, later ));


        // generateOneTimePassword returns an int, so leading zeros are restored here: 4321 becomes
        // "004321".
        while(otpString.length() < 6){
            otpString = "0" + otpString;
        }

        return otpString;
    }

    /**
     * Uses System.currentTimeMillis with no rounding or minute offset, so its result can differ
     * from generateOtp for the same secret. It adds no padding either, so 4321 is returned as
     * "4321".
     */
    public static String generateOtpOffline(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {

        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();

        KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
        // Key generation
        byte[] keyEncoded = secret.getBytes();
        keyGenerator.init(512);
        Key secretKey = new SecretKeySpec(keyEncoded, "AES");


        Date now = new Date(System.currentTimeMillis());

        Date later = DateUtils.round( new Date( now.getTime() - 1000 ), Calendar.SECOND);



        System.out.println("Secret Key : "  + secretKey.getEncoded());
        System.out.println("Now: "  + now.toString());

        // The password is computed for the exact current instant.
        String otpString = String.valueOf(totp.generateOneTimePassword(secretKey, now ));


        return otpString;
    }


}
