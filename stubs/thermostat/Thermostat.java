/*
 * Stand-in for the Wi-Fi room thermostat (the device the app drives), on this machine's loopback.
 * One process plays several: argument n (from 0), MAC[:ID], is a thermostat with that 12-hex MAC
 * on the address 127.0.0.(n+2); one given an ID is configured already and connects to MQTT at once.
 *
 * Run (as root, for port 80) from the repository root, as stubs/start.sh does:
 *   java -cp <org.eclipse.paho.client.mqttv3-1.1.1.jar> stubs/thermostat/Thermostat.java 5ccf7f000001:TH01 5ccf7f000003
 *
 * Each thermostat answers:
 *  - HTTP on <its address>:80: GET /getConfirm -> "Thermotec"; /config?id=ID&time=+01&server=HOST&port=PORT
 *    (as ActivitySmartConfig and ActivityChangeWifi send it; without id it keeps its id) -> "OK", ends
 *    pairing mode and (re)connects to MQTT; /pair -> "OK", presses its pairing button.
 *  - ESP-Touch, in pairing mode only (no id yet, or after /pair): to the stand-in EsptouchTask's UDP
 *    broadcast on 127.255.255.255:7001 ("ESPTOUCH\n" ssid "\n" bssid "\n" password), 11 bytes to its sender:
 *    [ssid bytes + password bytes + 9][6 bytes MAC][4 bytes its address].
 *  - MQTT over TLS (127.0.0.1:8883, trusting stubs/mqtt/ca.crt): applies each message on ID/MAC (the keys
 *    ThermotecMessageBuilder writes; {} is a refresh) and answers, as on connecting, with its parameters
 *    (the keys ThermotecMQTTParser reads) on MAC/ID and its week program (day1 = Monday .. day7, 48
 *    '0'/'1' half hours from 00:00) on MAC/ID/program, both retained. {"online":"0"}, retained on MAC/ID,
 *    is its will, and is sent on exit and on the old topic when the id changes. factoryReset restores
 *    the defaults with overheat 5 (the sign the app waits for); update downloads the link and takes the
 *    new version from its "version=N", as in the backend stand-in's file.
 * Defaults: on, manual mode at 21.0, comfort 22.0, eco 18.0, hysteresis 0.5, beep on, window tracking off,
 * adaptive 0, overheat 80, antifrost off at 7.0, calibration 0.0, version 1; the room is 20.5 +
 * calibration. Nothing changes on its own. One log line per event on standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Thermostat {

    static final String ESPTOUCH_ADDRESS = "127.255.255.255";
    static final int ESPTOUCH_PORT = 7001;
    static final int HTTP_PORT = 80;
    static final String DEFAULT_SERVER = "127.0.0.1";
    static final int DEFAULT_PORT = 8883;
    static final String MQTT_USERNAME = "MQTT_USERNAME";
    static final String MQTT_PASSWORD = "MQTT_PASSWORD";
    static final String OFFLINE = "{\"online\":\"0\"}";
    static final long RETRY_SECONDS = 5;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -cp <paho mqttv3 jar> Thermostat.java MAC[:ID]...");
            System.exit(2);
        }
        List<Device> devices = new ArrayList<>();
        for (String arg : args) {
            String[] macId = arg.split(":", 2);
            devices.add(new Device(macId[0], macId.length > 1 ? macId[1] : null, devices.size()));
        }
        for (Device d : devices)
            d.start();
        startEsptouchListener(devices);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Device d : devices)
                d.shutdown();
        }));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- logging

    static synchronized void log(String who, String message) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + who + " " + message);
    }

    // ---------------------------------------------------------------- ESP-Touch

    static void startEsptouchListener(List<Device> devices) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ESPTOUCH_ADDRESS), ESPTOUCH_PORT));
        log("esptouch", "listening on " + ESPTOUCH_ADDRESS + ":" + ESPTOUCH_PORT + " (UDP)");
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    String[] parts = text.split("\n", 4);
                    if (parts.length != 4 || !parts[0].equals("ESPTOUCH"))
                        continue;
                    for (Device d : devices)
                        d.answerEsptouch(parts[1], parts[2], parts[3], packet.getSocketAddress());
                } catch (IOException e) {
                    log("esptouch", "receive failed: " + e);
                }
            }
        }, "esptouch");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- one thermostat

    static final class Device {
        final String mac;
        final InetAddress address;
        final String who;
        final ScheduledExecutorService worker;
        final DatagramSocket esptouchSocket;
        final Set<String> esptouchAnswered = new HashSet<>();
        volatile boolean pairing;      // answers ESP-Touch only while true

        // configuration (worker thread only)
        String id;
        String server = DEFAULT_SERVER;
        int port = DEFAULT_PORT;
        ZoneId zone = ZoneId.systemDefault();
        MqttClient client;
        int generation;                // bumped on each (re)configuration

        // state (worker thread only)
        boolean enabled, manualMode, beep, windowTracking, antifrostEnabled;
        double manualT, com, eco, hys, antifrostT, calibration;
        int adaptive, overheat, version;
        final String[] program = new String[7];

        Device(String mac, String id, int index) throws IOException {
            this.mac = mac.toLowerCase(Locale.ROOT);
            this.id = id;
            this.pairing = id == null;
            this.address = InetAddress.getByName("127.0.0." + (index + 2));
            this.who = "[" + this.mac + " " + address.getHostAddress() + "]";
            this.worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "thermostat-" + this.mac);
                t.setDaemon(true);
                return t;
            });
            this.esptouchSocket = new DatagramSocket(new InetSocketAddress(address, 0));
            version = 1;
            factoryDefaults();
            overheat = 80;
        }

        void factoryDefaults() {
            enabled = true;
            manualMode = true;
            manualT = 21.0;
            com = 22.0;
            eco = 18.0;
            hys = 0.5;
            beep = true;
            windowTracking = false;
            adaptive = 0;
            overheat = 5; // Thermotec.SPECIAL_FACTORY_RESET_OVERHEAT_TEMP
            antifrostEnabled = false;
            antifrostT = 7.0;
            calibration = 0.0;
            // comfort 06:00-08:00 and 16:00-22:00 on weekdays, 08:00-22:00 at the weekend
            for (int d = 0; d < 5; d++)
                program[d] = slots(12, 16, 32, 44);
            program[5] = program[6] = slots(16, 44);
        }

        /** 48 half-hour slots, '1' (comfort) in each [from, to) pair given, else '0' (eco). */
        static String slots(int... fromTo) {
            char[] day = new char[48];
            Arrays.fill(day, '0');
            for (int p = 0; p + 1 < fromTo.length; p += 2)
                Arrays.fill(day, fromTo[p], fromTo[p + 1], '1');
            return new String(day);
        }

        void start() throws IOException {
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 16);
            } catch (IOException e) {
                throw new IOException("cannot listen on " + address.getHostAddress() + ":" + HTTP_PORT
                        + " (root needed, or already in use): " + e.getMessage(), e);
            }
            http.createContext("/", this::handleHttp);
            http.start();
            log(who, "HTTP on " + address.getHostAddress() + ":" + HTTP_PORT + (id == null ? ", no id yet" : ", id " + id));
            if (id != null)
                worker.execute(this::connect);
        }

        // ------------------------------------------------------------ HTTP

        void handleHttp(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/getConfirm")) {
                log(who, "HTTP " + ex.getRequestMethod() + " /getConfirm -> Thermotec");
                respond(ex, 200, "Thermotec");
            } else if (path.equals("/pair")) {
                pairing = true;
                log(who, "HTTP " + ex.getRequestMethod() + " /pair -> pairing mode");
                respond(ex, 200, "OK");
            } else if (path.equals("/config")) {
                // as the app sends it: ?id=ID&time=+01&server=HOST&port=PORT&..., nothing encoded
                Map<String, String> params = new LinkedHashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                pairing = false;
                respond(ex, 200, "OK");
                worker.execute(() -> configure(params));
            } else {
                respond(ex, 404, "not found");
            }
        }

        static void respond(HttpExchange ex, int code, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }

        // ------------------------------------------------------------ configuration

        void configure(Map<String, String> p) {
            String oldId = id;
            StringBuilder what = new StringBuilder();
            if (p.containsKey("id")) {
                id = p.get("id");
                what.append(" id=").append(id);
            }
            if (p.containsKey("server")) {
                server = p.get("server");
                what.append(" server=").append(server);
            }
            if (p.containsKey("port")) {
                port = Integer.parseInt(p.get("port"));
                what.append(" port=").append(port);
            }
            if (p.containsKey("time")) {
                zone = ZoneOffset.of(p.get("time")); // "+01": sign and hours
                what.append(" time=").append(zone);
            }
            log(who, "config:" + (what.length() == 0 ? " (no parameters)" : what.toString()));
            if (id == null) {
                log(who, "no id yet, not connecting to MQTT");
                return;
            }
            if (oldId != null && !oldId.equals(id))
                publishOfflineAndClose(oldId);
            else
                closeClient();
            connect();
        }

        // ------------------------------------------------------------ MQTT

        void connect() {
            final int gen = ++generation;
            String uri = "ssl://" + server + ":" + port;
            try {
                MqttClient c = new MqttClient(uri, "thermotec-" + mac, new MemoryPersistence());
                c.setTimeToWait(10000);
                c.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        worker.execute(() -> onConnected(c, reconnect));
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        log(who, "MQTT connection lost: " + cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        byte[] payload = message.getPayload();
                        worker.execute(() -> onMessage(c, topic, payload));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                MqttConnectOptions o = new MqttConnectOptions();
                o.setCleanSession(true);
                o.setAutomaticReconnect(true);
                o.setKeepAliveInterval(30);
                o.setUserName(MQTT_USERNAME);
                o.setPassword(MQTT_PASSWORD.toCharArray());
                o.setSocketFactory(sslContext().getSocketFactory());
                o.setWill(mac + "/" + id, OFFLINE.getBytes(StandardCharsets.UTF_8), 1, true);
                client = c;
                log(who, "MQTT connecting to " + uri + " as id " + id);
                c.connect(o);
            } catch (Exception e) {
                log(who, "MQTT connect to " + uri + " failed: " + e + "; retrying in " + RETRY_SECONDS + " s");
                closeClient();
                worker.schedule(() -> {
                    if (gen == generation)
                        connect();
                }, RETRY_SECONDS, TimeUnit.SECONDS);
            }
        }

        void onConnected(MqttClient c, boolean reconnect) {
            if (c != client)
                return;
            String in = id + "/" + mac;
            try {
                c.subscribe(in, 1);
                log(who, "MQTT " + (reconnect ? "reconnected" : "connected") + ", subscribed to " + in);
                publishState(c);
            } catch (MqttException e) {
                log(who, "MQTT subscribe/publish failed: " + e);
            }
        }

        void onMessage(MqttClient c, String topic, byte[] payload) {
            if (c != client)
                return;
            String text = new String(payload, StandardCharsets.UTF_8);
            if (!text.trim().matches("(?s)\\{.*}")) {
                log(who, "MQTT " + topic + " ignored '" + text + "': not a JSON object");
                return;
            }
            Map<String, String> msg = parseJson(text);
            log(who, "MQTT " + topic + " " + (msg.isEmpty() ? "{} (refresh)" : text));
            try {
                apply(msg);
            } catch (RuntimeException e) {
                log(who, "bad value in " + text + ": " + e.getMessage());
            }
            try {
                publishState(c);
            } catch (MqttException e) {
                log(who, "MQTT publish failed: " + e);
            }
        }

        void apply(Map<String, String> m) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                String k = e.getKey();
                String v = e.getValue();
                switch (k) {
                    case "manuelnaT": manualT = num(v); break;
                    case "enabled": enabled = flag(v); break;
                    case "eco": eco = num(v); break;
                    case "com": com = num(v); break;
                    case "hys": hys = num(v); break;
                    case "mode": manualMode = !"P".equals(v); break;
                    case "time": zone = ZoneOffset.of(v); break;
                    case "beep": beep = flag(v); break;
                    case "open": windowTracking = flag(v); break;
                    case "adaptive": adaptive = (int) num(v); break;
                    case "overheat": overheat = (int) num(v); break;
                    case "antifrost": antifrostT = num(v); break;
                    case "calibration": calibration = num(v); break;
                    case "freezing": antifrostEnabled = flag(v); break;
                    case "factoryReset": case "update": break; // below, after the others
                    default:
                        if (k.matches("day[1-7]"))
                            program[k.charAt(3) - '1'] = v; // 48 '0'/'1', as the app pads it
                        else
                            log(who, "unknown key " + k + " ignored");
                }
            }
            if (m.containsKey("factoryReset")) {
                factoryDefaults();
                log(who, "factory reset: defaults restored, overheat 5");
            }
            if (m.containsKey("update"))
                update(m.get("update"));
        }

        /** Downloads the link; the backend stand-in's file says "version=N", the new version. */
        void update(String link) {
            int old = version;
            try (InputStream in = new URL(link).openStream()) {
                byte[] file = in.readAllBytes();
                Matcher tagged = Pattern.compile("version=(\\d+)").matcher(new String(file, StandardCharsets.US_ASCII));
                if (tagged.find())
                    version = Integer.parseInt(tagged.group(1));
                log(who, "update: downloaded " + file.length + " bytes from " + link + "; version " + old + " -> " + version);
            } catch (IOException e) {
                log(who, "update: download of " + link + " failed: " + e + "; version stays " + old);
            }
        }

        void publishState(MqttClient c) throws MqttException {
            String base = mac + "/" + id;
            c.publish(base, parameters().getBytes(StandardCharsets.UTF_8), 1, true);
            c.publish(base + "/program", programJson().getBytes(StandardCharsets.UTF_8), 1, true);
            log(who, "MQTT published parameters on " + base + " and program on " + base + "/program"
                    + " (enabled " + (enabled ? 1 : 0) + ", mode " + (manualMode ? "M" : "P")
                    + ", manuelnaT " + number(manualT) + ", overheat " + overheat + ", version " + version + ")");
        }

        String parameters() {
            ZonedDateTime now = ZonedDateTime.now(zone);
            int day = now.getDayOfWeek().getValue() - 1; // Monday 0
            int slot = now.getHour() * 2 + now.getMinute() / 30;
            double programT = program[day].charAt(slot) == '1' ? com : eco;
            double current = 20.5 + calibration;
            double wanted = manualMode ? manualT : programT;
            boolean protecting = !enabled && antifrostEnabled && current < antifrostT;
            boolean heating = enabled ? current < wanted : protecting;
            int freezing = !antifrostEnabled ? 0 : protecting ? 2 : 1;
            return json("enabled", enabled ? "1" : "0", "mode", manualMode ? "M" : "P", "trenutnaT", current,
                    "manuelnaT", manualT, "programT", programT, "beep", beep ? "1" : "0", "sensorRoom", "1",
                    "sensorOverheat", 1, "com", com, "eco", eco, "hys", hys, "grijanje", heating ? "1" : "0",
                    "open", windowTracking ? 1 : 0, "wifi", 3, "adaptive", adaptive, "overheat", overheat,
                    "version", version, "freezing", freezing, "antifrost", antifrostT, "calibration", calibration);
        }

        String programJson() {
            return json("day1", program[0], "day2", program[1], "day3", program[2], "day4", program[3],
                    "day5", program[4], "day6", program[5], "day7", program[6]);
        }

        void closeClient() {
            MqttClient c = client;
            client = null;
            if (c == null)
                return;
            try {
                if (c.isConnected())
                    c.disconnect(1000);
            } catch (MqttException ignored) {
            }
            try {
                c.close();
            } catch (MqttException ignored) {
            }
        }

        void publishOfflineAndClose(String topicId) {
            MqttClient c = client;
            if (c != null && c.isConnected()) {
                try {
                    c.publish(mac + "/" + topicId, OFFLINE.getBytes(StandardCharsets.UTF_8), 1, true);
                    log(who, "MQTT published offline on " + mac + "/" + topicId);
                } catch (MqttException ignored) {
                }
            }
            closeClient();
        }

        void shutdown() {
            try {
                worker.submit(() -> {
                    if (id != null)
                        publishOfflineAndClose(id);
                }).get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }

        // ------------------------------------------------------------ ESP-Touch

        void answerEsptouch(String ssid, String bssid, String password, SocketAddress to) {
            if (!pairing)
                return;
            byte[] answer = new byte[11];
            answer[0] = (byte) (ssid.getBytes(StandardCharsets.UTF_8).length
                    + password.getBytes(StandardCharsets.UTF_8).length + 9);
            for (int i = 0; i < 6; i++)
                answer[1 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
            System.arraycopy(address.getAddress(), 0, answer, 7, 4);
            try {
                esptouchSocket.send(new DatagramPacket(answer, answer.length, to));
            } catch (IOException e) {
                log(who, "ESP-Touch answer to " + to + " failed: " + e);
                return;
            }
            synchronized (esptouchAnswered) {
                if (esptouchAnswered.add(to + " " + ssid + " " + bssid))
                    log(who, "ESP-Touch: joined Wi-Fi '" + ssid + "' (AP " + bssid + ", password '" + password
                            + "'), answered " + to + " with BSSID " + mac + " and " + address.getHostAddress());
            }
        }

        // ------------------------------------------------------------ helpers

        static double num(String v) {
            return Double.parseDouble(v);
        }

        static boolean flag(String v) {
            return num(v) != 0;
        }
    }

    // ---------------------------------------------------------------- TLS

    /** Trusts only the broker's CA, stubs/mqtt/ca.crt (from the repository root). */
    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = Files.newInputStream(Paths.get("stubs/mqtt/ca.crt"))) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    // ---------------------------------------------------------------- flat JSON (strings and numbers)

    static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    /** The keys and values of a flat object; a string's escapes (org.json writes "/" as "\/") undone. */
    static Map<String, String> parseJson(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher p = PAIR.matcher(text);
        while (p.find())
            m.put(p.group(1), p.group(2) != null ? p.group(2).replaceAll("\\\\(.)", "$1") : p.group(3));
        return m;
    }

    /** key, value, ...: a String is quoted, a Double written as number() does, anything else as it is. */
    static String json(Object... keyValues) {
        StringJoiner sj = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            sj.add("\"" + keyValues[i] + "\":" + (v instanceof String ? "\"" + v + "\"" : v instanceof Double ? number((Double) v) : v));
        }
        return sj.toString();
    }

    static String number(double d) {
        double r = Math.round(d * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) + ".0" : String.valueOf(r);
    }
}
