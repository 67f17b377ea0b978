/*
 * Stand-in for EsptouchTask of Espressif's ESP-Touch (SmartConfig) Android library, which no
 * package registry serves. Only what the app calls.
 *
 * The real library encodes SSID, BSSID and password into the lengths of UDP packets that
 * unconfigured devices sniff from the air, and each device that joins the network answers on
 * UDP with one byte (SSID length + password length + 9), its 6-byte BSSID and its 4-byte IPv4
 * address. This stand-in keeps the answer and replaces the air with the machine's loopback:
 *
 *   request   UDP broadcast to 127.255.255.255:7001 (every thermostat stand-in listens there),
 *             resent every 500 ms, UTF-8 text "ESPTOUCH\n" + ssid + "\n" + bssid + "\n" + password
 *   answer    UDP to the request's source address and port, 11 bytes:
 *             [ssid bytes + password bytes + 9][6 bytes BSSID = the device's MAC][4 bytes IPv4]
 *
 * It runs until the expected count of distinct devices answered, the time-out passed (10 s, or
 * the system property esptouch.timeout.ms) or the calling thread is interrupted. See
 * stubs/thermostat/Thermostat.java for the device side.
 */
package ba.bsmart.thermotec.esptouch;

import android.content.Context;

import ba.bsmart.thermotec.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {

    static final String BROADCAST_ADDRESS = "127.255.255.255";
    static final int DEVICE_PORT = 7001;
    static final long DEFAULT_TIMEOUT_MS = 10000;
    private static final long RESEND_INTERVAL_MS = 500;
    private static final int RECEIVE_POLL_MS = 100;
    private static final int ANSWER_LENGTH = 11;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private volatile IEsptouchListener listener;
    private boolean executed;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        this.apSsid = apSsid == null ? "" : apSsid;
        this.apBssid = apBssid == null ? "" : apBssid;
        this.apPassword = apPassword == null ? "" : apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        listener = esptouchListener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        synchronized (this) {
            if (executed)
                throw new IllegalStateException("the Esptouch task can be executed only once");
            executed = true;
        }
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        byte[] request = ("ESPTOUCH\n" + apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(UTF8);
        int expectOneByte = apSsid.getBytes(UTF8).length + apPassword.getBytes(UTF8).length + 9;
        long deadline = System.currentTimeMillis() + timeoutMillis();

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            socket.setBroadcast(true);
            socket.setSoTimeout(RECEIVE_POLL_MS);
            InetAddress broadcast = InetAddress.getByName(BROADCAST_ADDRESS);
            byte[] buffer = new byte[64];
            long nextSend = 0;
            while (!Thread.currentThread().isInterrupted()
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                long now = System.currentTimeMillis();
                if (now >= deadline)
                    break;
                if (now >= nextSend) {
                    socket.send(new DatagramPacket(request, request.length, broadcast, DEVICE_PORT));
                    nextSend = now + RESEND_INTERVAL_MS;
                }
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() != ANSWER_LENGTH || (buffer[0] & 0xFF) != expectOneByte)
                    continue;
                String bssid = parseBssid(buffer, 1, 6);
                InetAddress address = EspNetUtil.parseInetAddr(buffer, 7, 4);
                if (address == null || !seen.add(bssid))
                    continue;
                IEsptouchResult result = new Result(bssid, address);
                results.add(result);
                IEsptouchListener l = listener;
                if (l != null)
                    l.onEsptouchResultAdded(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null)
                socket.close();
        }

        if (results.isEmpty())
            results.add(new Result(null, null));
        return Collections.unmodifiableList(results);
    }

    private static long timeoutMillis() {
        try {
            return Long.parseLong(System.getProperty("esptouch.timeout.ms", "" + DEFAULT_TIMEOUT_MS));
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_MS;
        }
    }

    // lower-case hex without separators, as the real library's ByteUtil.parseBssid
    private static String parseBssid(byte[] data, int offset, int count) {
        final String hex = "0123456789abcdef";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int b = data[offset + i] & 0xFF;
            sb.append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    private static final class Result implements IEsptouchResult {
        private final String bssid;
        private final InetAddress inetAddress;

        Result(String bssid, InetAddress inetAddress) {
            this.bssid = bssid;
            this.inetAddress = inetAddress;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return inetAddress;
        }

        @Override
        public String toString() {
            return bssid == null ? "EsptouchResult[none]"
                    : "EsptouchResult[bssid=" + bssid + ", address=" + inetAddress.getHostAddress() + "]";
        }
    }
}
