/*
 * Stand-in for an NTP time server (none can be reached here), used by tests and the example.
 * It answers every NTP request on UDP 127.0.0.1 with a server-mode (mode 4), stratum 1 reply
 * carrying this machine's own clock, so a client's computed offset is near 0.
 *
 * Start:  NtpServer ntp = new NtpServer().start();
 *         new NTPUDPClient().getTime(InetAddress.getLoopbackAddress(), ntp.getPort()); ... ntp.stop();
 *    or:  java -cp <classes>:commons-net.jar standin.NtpServer   (prints the port, runs until killed)
 */
package standin;

import java.io.IOException;
import java.net.*;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpServer {
    private DatagramSocket socket;
    private Thread thread;
    private int port = -1;

    /** Binds 127.0.0.1 on an ephemeral port and answers on a daemon thread until stop(). */
    public synchronized NtpServer start() throws IOException {
        if (socket != null) return this;
        DatagramSocket s = socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = s.getLocalPort();
        thread = new Thread(() -> serve(s), "standin-ntp-" + port);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The UDP port listened (or last listened) on; -1 before start(). */
    public int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public static void main(String[] args) throws Exception {
        NtpServer ntp = new NtpServer().start();
        System.out.println(ntp.getPort());
        ntp.thread.join();
    }

    private static void serve(DatagramSocket s) {
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                s.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                if (in.getLength() < 48) continue; // too short for NTP
                // Any packet of 48 bytes or more gets a mode 4 reply whatever its own mode, unlike
                // a real NTP server, which sends mode 4 replies to client-mode (3) requests and
                // does not answer server-mode packets.
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                reply.setVersion(request.getVersion() == 0 ? NtpV3Packet.VERSION_3 : request.getVersion());
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setStratum(1);
                reply.setPoll(request.getPoll());
                reply.setPrecision(-20);
                reply.setReferenceId(0x4C4F434C); // ASCII "LOCL"
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                s.send(out);
            } catch (IOException e) {
                // closed by stop() (loop ends) or a bad packet (keep serving)
            }
        }
    }
}
