/*
 * Stand-in for the cloud servers of com.bd.android.shared.cloudcom (dispatch/config server,
 * JSON-RPC services, Katastif sample store, Nimbus binary protocol and the cloud scan verdicts),
 * which can't be had here. Plain HTTP on 127.0.0.1; every answer is computed from the request.
 *   POST bdnc/config        {"benchmarkInterval", "servers"} (the servers default to itself)
 *   POST katastif/manager   JSON-RPC "add": a new MD5 gets an upload uri on this server,
 *                           a stored one the error data "file_exists"
 *   POST katastif/upload/*  stores the sample when its MD5 matches the registered one
 *   POST / octet-stream     Nimbus binary: chunk 0x1001 scanner choice {"f"}, 0x1002 error report
 *   POST / other            scan verdicts for a JSON array of scan entries (see verdict())
 * Start (port 8780, the NIMBUS_TARGET string): mvn -B -q test-compile exec:java
 *   -Dexec.classpathScope=test -Dexec.mainClass=standin.cloud.CloudStandIn
 * or java -cp <test class path> standin.cloud.CloudStandIn [port]
 */
package standin.cloud;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStandIn {

    /** Verdict codes of the scan replies: clean, threat, send the manifest report, unresolved. */
    public static final int CLEAN = 0, THREAT = 1, SEND_REPORT = 100, UNRESOLVED = 255;
    private static final List<String> FALX_ABIS = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64");

    /** One request as received. */
    public static final class Received {
        public final String method, path;
        public final Headers headers;
        public final byte[] body;

        Received(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final Map<String, String> badMd5 = new ConcurrentHashMap<>();
    private final Map<String, String> badPackages = new ConcurrentHashMap<>();
    private final Map<String, Integer> judged = new ConcurrentHashMap<>();
    private final Map<String, byte[]> samples = new ConcurrentHashMap<>();
    private final Map<String, String> pendingUploads = new ConcurrentHashMap<>();
    private final List<JSONObject> errorReports = new CopyOnWriteArrayList<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile List<String> dispatchServers;
    private volatile int benchmarkInterval = 3600;
    private int failCount, failStatus;
    private HttpServer server;
    private ExecutorService executor;

    private CloudStandIn() {
        badMd5.put("44d88612fea8a8f36de82e1278abb02f", "EICAR-Test-File");
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static CloudStandIn start() throws IOException {
        return start(0);
    }

    public static CloudStandIn start(int port) throws IOException {
        CloudStandIn s = new CloudStandIn();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("cloud stand-in listening on " + s.url());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:41234/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Points the app at this server through the settings it reads: the "bd.connect" dispatch
     * list, with the last config refresh set to now so no refresh is due.
     */
    public void pointAppAt(Context context) {
        context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
                .putString("dispatch_list", new JSONArray(Collections.singletonList(url().replaceAll("/$", ""))).toString())
                .putLong("dispatch_last_refresh_time", System.currentTimeMillis())
                .commit();
    }

    public void addBadMd5(String md5, String threatName) {
        badMd5.put(md5.toLowerCase(), threatName);
    }

    public void addBadPackage(String packageName, String threatName) {
        badPackages.put(packageName, threatName);
    }

    /** What bdnc/config answers; the servers default to this server alone. */
    public void setConfig(int benchmarkIntervalSeconds, String... servers) {
        benchmarkInterval = benchmarkIntervalSeconds;
        dispatchServers = Arrays.asList(servers);
    }

    /** The next count requests get this HTTP status with a plain-text body. */
    public synchronized void failNext(int count, int httpStatus) {
        failCount = count;
        failStatus = httpStatus;
    }

    public List<Received> received() {
        return received;
    }

    /** Samples stored through Katastif, by MD5. */
    public byte[] sample(String md5) {
        return samples.get(md5);
    }

    public List<JSONObject> errorReports() {
        return errorReports;
    }

    private synchronized boolean takeFailure() {
        if (failCount == 0) {
            return false;
        }
        failCount--;
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        received.add(new Received(ex.getRequestMethod(), path, ex.getRequestHeaders(), body));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-type"));
        try {
            if (takeFailure()) {
                send(ex, failStatus, "text/plain", "stand-in failure".getBytes());
            } else if (!ex.getRequestMethod().equals("POST") && !ex.getRequestMethod().equals("PUT")) {
                send(ex, 405, "text/plain", "POST or PUT only".getBytes());
            } else if (path.isEmpty() && type.contains("octet-stream")) {
                send(ex, 200, "application/octet-stream", nimbus(body));
            } else if (path.isEmpty()) {
                send(ex, 200, "application/json", verdicts(new JSONArray(utf8(body))).toString().getBytes());
            } else if (path.equals("bdnc/config")) {
                List<String> servers = dispatchServers != null ? dispatchServers : Collections.singletonList(url());
                JSONObject config = new JSONObject().put("benchmarkInterval", benchmarkInterval)
                        .put("servers", new JSONArray(servers));
                send(ex, 200, "application/json", config.toString().getBytes());
            } else if (path.equals("katastif/manager")) {
                send(ex, 200, "application/json", katastif(utf8(body)).toString().getBytes());
            } else if (path.startsWith("katastif/upload/")) {
                storeSample(ex, path.substring("katastif/upload/".length()), body);
            } else {
                sendError(ex, 404, -32601, "no service " + path);
            }
        } catch (JSONException | RuntimeException e) {
            sendError(ex, 400, -32700, "bad request: " + e.getMessage());
        }
    }

    /**
     * One reply per entry, in order. An entry of the first request carries "h" (MD5); one of the
     * second carries the manifest report "m" (package "p") and "h":{"m":MD5}. A listed MD5 or
     * package is a threat; an MD5 already judged keeps its verdict; an unknown first entry is
     * asked for its report, and a report with nothing listed is clean.
     */
    private JSONArray verdicts(JSONArray entries) throws JSONException {
        JSONArray replies = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            JSONObject hashes = e.optJSONObject("h");
            String md5 = (hashes != null ? hashes.optString("m") : e.optString("h")).toLowerCase();
            JSONObject manifest = e.optJSONObject("m");
            String pkg = manifest != null ? manifest.optString("p", null) : null;
            String threat = badMd5.containsKey(md5) ? badMd5.get(md5) : pkg != null ? badPackages.get(pkg) : null;
            int status;
            if (threat != null) {
                status = THREAT;
            } else if (judged.containsKey(md5)) {
                status = judged.get(md5);
            } else if (manifest == null) {
                status = md5.isEmpty() ? UNRESOLVED : SEND_REPORT;
            } else {
                status = CLEAN;
                judged.put(md5, CLEAN);
            }
            JSONObject reply = new JSONObject().put("status_code", status);
            if (threat != null) {
                reply.put("status_message", threat).put("snd", samples.containsKey(md5) ? 0 : 1);
            }
            replies.put(reply);
        }
        return replies;
    }

    private JSONObject katastif(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        JSONObject params = request.optJSONObject("params");
        String md5 = params == null ? "" : params.optString("md5").toLowerCase();
        if (!"add".equals(request.optString("method"))) {
            return reply.put("error", rpcError(-32601, "Method not found", null));
        } else if (!md5.matches("[0-9a-f]{32}") || params.optLong("file_size", -1) < 0) {
            return reply.put("error", rpcError(-32602, "Invalid params", null));
        } else if (samples.containsKey(md5)) {
            return reply.put("error", rpcError(-32000, "sample already stored", "file_exists"));
        }
        String token = UUID.randomUUID().toString();
        pendingUploads.put(token, md5);
        return reply.put("result", new JSONObject().put("uri", url() + "katastif/upload/" + token));
    }

    private void storeSample(HttpExchange ex, String token, byte[] body) throws IOException, JSONException {
        String expected = pendingUploads.get(token);
        String md5 = md5(body);
        if (expected == null) {
            sendError(ex, 404, -32602, "no upload registered as " + token);
        } else if (!expected.equals(md5)) {
            sendError(ex, 400, -32602, "md5 " + md5 + " differs from the registered " + expected);
        } else {
            pendingUploads.remove(token);
            samples.put(md5, body);
            send(ex, 200, "application/json", new JSONObject()
                    .put("result", new JSONObject().put("md5", md5).put("size", body.length)).toString().getBytes());
        }
    }

    /**
     * Request: int 0, int total length, short length + scanner id, then chunks (int length + packet
     * "FALX", int version, short command, int length, JSON). Reply: int total length, then per
     * packet a chunk (int length + int command, int length, JSON), all little-endian.
     */
    private byte[] nimbus(byte[] body) throws JSONException {
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        in.getInt();
        int total = in.getInt();
        short idLength = in.getShort();
        if (total != body.length || idLength <= 0) {
            throw new IllegalArgumentException("bad length or no scanner id");
        }
        in.position(in.position() + idLength);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        while (in.remaining() > 0) {
            byte[] packet = new byte[in.getInt()];
            in.get(packet);
            ByteBuffer p = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            p.get(magic);
            p.getInt();
            short cmd = p.getShort();
            byte[] json = new byte[p.getInt()];
            p.get(json);
            if (!new String(magic, StandardCharsets.US_ASCII).equals("FALX")) {
                throw new IllegalArgumentException("bad packet magic");
            }
            byte[] answer = nimbusAnswer(cmd, new JSONObject(utf8(json))).toString().getBytes();
            ByteBuffer out = ByteBuffer.allocate(12 + answer.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(8 + answer.length).putInt(cmd).putInt(answer.length).put(answer);
            chunks.write(out.array(), 0, out.capacity());
        }
        return ByteBuffer.allocate(4 + chunks.size()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4 + chunks.size()).put(chunks.toByteArray()).array();
    }

    /** 0x1001: Falx (1) when a signature version is known and an ABI has the engine, else legacy (0). */
    private JSONObject nimbusAnswer(short cmd, JSONObject request) throws JSONException {
        if (cmd == 0x1001) {
            boolean falx = false;
            JSONArray abis = request.optJSONArray("a");
            for (int i = 0; abis != null && i < abis.length(); i++) {
                falx |= FALX_ABIS.contains(abis.optString(i));
            }
            String version = request.optString("fv", "error");
            return new JSONObject().put("f", falx && !version.equals("error") ? 1 : 0);
        } else if (cmd == 0x1002) {
            errorReports.add(request);
            return new JSONObject().put("status", "stored").put("id", errorReports.size());
        }
        return new JSONObject().put("error", "unknown command 0x" + Integer.toHexString(cmd));
    }

    private static JSONObject rpcError(int code, String message, String data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).putOpt("data", data);
    }

    private static void sendError(HttpExchange ex, int status, int code, String message) throws IOException {
        try {
            send(ex, status, "application/json",
                    new JSONObject().put("error", rpcError(code, message, null)).toString().getBytes());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
