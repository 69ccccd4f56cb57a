package com.lordevia.wrapper.otp;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * Asks an NTP server for the time and returns the device clock corrected by the server's offset.
 */
public class SntpClient {
    /**
     * Static, so tests can point the client at a local server.
     */
    public static String host = "pool.ntp.org";
    public static int port = 123;

    public static Date getDate() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        // A request that gets no answer within 5000 ms fails with an IOException.
        client.setDefaultTimeout(5000);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host), port);
            info.computeDetails();
            Long offset = info.getOffset();
            // When no offset was computed, the device clock is used as it is.
            return new Date(System.currentTimeMillis() + (offset == null ? 0 : offset));
        } finally {
            client.close();
        }
    }
}
