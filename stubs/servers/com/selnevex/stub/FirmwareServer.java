/*
 * Stand-in for the maker's firmware server, on 127.0.0.1 with an ephemeral port.
 * GET /apiv1/bt/checkota/?project=..&mainversion=..&subversion=..&qa=.. must carry an AWS SigV4
 * signature made with the server's own key pair, which pointAt provisions into the app's settings
 * with the check's address (403 otherwise; 400 without project and versions). It answers from the
 * catalogue the run publishes: the newest release of the project the request may see (QA releases
 * only with qa=1), hasUpdate when that is newer than the version asked about, its versions, date
 * and release notes, and firmwareUrl: the .json manifest of MD5s and the firmware. GET /firmware/<project>/<version>/<file> serves those files with their
 * Content-Length, and a RANGE request with 206 and the bytes asked for.
 */
package com.selnevex.stub;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the releases that publish stores, keyed by download path, from a local JDK HttpServer, so
 * the update check and file downloads read one shared catalogue; the one-shot cutAt and garble
 * faults are cleared as soon as a firmware range applies them.
 */
public class FirmwareServer {
    private static final Pattern AUTHORIZATION = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)"
            + "/aws4_request, SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]{64})");

    public static class Release {
        public final String project, mainVersion, subVersion, file;
        public final byte[] firmware;
        /** Seen only by the app's QA builds. */
        public final boolean qa;
        final String date = LocalDate.now().toString();

        public Release(String project, String mainVersion, String subVersion, String file, byte[] firmware, boolean qa) {
            this.project = project;
            this.mainVersion = mainVersion;
            this.subVersion = subVersion;
            this.file = file;
            this.firmware = firmware;
            this.qa = qa;
        }

        String dir() {
            return "/firmware/" + project + "/" + mainVersion + "-" + subVersion + "/";
        }
    }

    /** Every request: "GET <path and query>", with " <RANGE header>" when it has one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The next firmware range sent breaks off once the file reaches this many bytes. */
    public volatile int cutAt = -1;
    /** The next firmware range sent has a bit flipped, so the file no longer matches its manifest. */
    public volatile boolean garble;
    private final List<Release> releases = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String accessKey, secretKey;
    private final HttpServer server;

    private FirmwareServer(String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apiv1/bt/checkota", this::check);
        server.createContext("/firmware/", this::file);
        server.start();
    }

    public static FirmwareServer start() throws IOException {
        return new FirmwareServer("AKID" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(), UUID.randomUUID().toString());
    }

    /** Points the app's firmware check at this server and provisions its signing key pair. */
    public void pointAt(Context context) {
        AvsUtil.getPreferences(context).edit().putString("url_ota_check", url("/apiv1/bt/checkota"))
                .putString("ota_access_key", accessKey).putString("ota_secret_key", secretKey).commit();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Publishes a release with its manifest: {"<file>":"<MD5 of the firmware>"}. */
    public void publish(Release release) throws Exception {
        String md5 = hex(MessageDigest.getInstance("MD5").digest(release.firmware));
        files.put(release.dir() + "md5.json", ("{\"" + release.file + "\":\"" + md5 + "\"}").getBytes(StandardCharsets.UTF_8));
        files.put(release.dir() + release.file, release.firmware);
        releases.add(release);
    }

    private void check(HttpExchange exchange) throws IOException {
        requests.add("GET " + exchange.getRequestURI());
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        if (!signed(exchange, query)) {
            answer(exchange, 403, "{\"message\":\"The request signature we calculated does not match the signature you provided.\"}");
            return;
        }
        String project = query.get("project");
        if (project == null || !query.containsKey("mainversion") || !query.containsKey("subversion")) {
            answer(exchange, 400, "{\"message\":\"project, mainversion and subversion are required\"}");
            return;
        }
        String version = query.get("mainversion") + "." + query.get("subversion");
        // The newest release the request may see, if newer than its version
        Release newest = null;
        for (Release r : releases) {
            if (r.project.equals(project) && (!r.qa || "1".equals(query.get("qa")))
                    && compare(version(r), newest == null ? version : version(newest)) > 0) {
                newest = r;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("project", project);
        answer.addProperty("hasUpdate", newest != null);
        if (newest != null) {
            answer.addProperty("remoteMainVersion", newest.mainVersion);
            answer.addProperty("remoteSubVersion", newest.subVersion);
            answer.addProperty("releaseDate", newest.date);
            JsonObject note = new JsonObject();
            note.addProperty("zhHans", "固件 " + version(newest));
            note.addProperty("en", "Firmware " + version(newest) + " for " + project);
            answer.add("releaseNote", note);
            JsonArray urls = new JsonArray();
            urls.add(url(newest.dir() + "md5.json"));
            urls.add(url(newest.dir() + newest.file));
            answer.add("firmwareUrl", urls);
        }
        answer(exchange, 200, answer.toString());
    }

    private static String version(Release r) {
        return r.mainVersion + "." + r.subVersion;
    }

    /** Dotted versions part by part, numbers as numbers. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}") ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Recomputes the SigV4 signature of the GET from its path, query and signed headers. */
    private boolean signed(HttpExchange exchange, Map<String, String> query) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        Matcher m = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!m.matches() || date == null || !date.startsWith(m.group(2)) || !m.group(1).equals(accessKey)) {
            return false;
        }
        StringBuilder canonical = new StringBuilder("GET\n").append(exchange.getRequestURI().getRawPath()).append('\n');
        String separator = "";
        for (Map.Entry<String, String> p : query.entrySet()) {
            canonical.append(separator).append(encode(p.getKey())).append('=').append(encode(p.getValue()));
            separator = "&";
        }
        canonical.append('\n');
        for (String header : m.group(5).split(";")) {
            String value = exchange.getRequestHeaders().getFirst(header);
            canonical.append(header).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append('\n').append(m.group(5)).append('\n').append(sha256(""));
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + sha256(canonical.toString());
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{m.group(2), m.group(3), m.group(4), "aws4_request", toSign}) {
            key = hmac(key, part);
        }
        return hex(key).equals(m.group(6));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add("GET " + path + (range == null ? "" : " " + range));
        byte[] body = files.get(path);
        if (body == null) {
            answer(exchange, 404, "Not found");
            return;
        }
        if (range == null) {
            send(exchange, 200, body, 0, body.length);
            return;
        }
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // A Range header the pattern does not match, such as a suffix range like bytes=-500 or a
        // list of ranges, gets 416 here, whereas under HTTP a suffix range is served as the file's
        // last bytes and a server may ignore a Range it cannot parse and answer 200 with the whole
        // file.
        int start = m.matches() ? Integer.parseInt(m.group(1)) : body.length;
        if (start >= body.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            answer(exchange, 416, "Range Not Satisfiable");
            return;
        }
        int end = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        boolean firmware = !path.endsWith(".json");
        if (firmware && garble) {
            garble = false;
            body = body.clone();
            body[start] ^= 1;
        }
        int cut = firmware ? cutAt : -1;
        if (cut > start && cut <= end) {
            // Headers for the whole range, then the link breaks off mid-way
            cutAt = -1;
            exchange.sendResponseHeaders(206, end + 1 - start);
            exchange.getResponseBody().write(body, start, cut - start);
            exchange.getResponseBody().flush();
            exchange.close();
            return;
        }
        send(exchange, 206, body, start, end + 1 - start);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        LoginWithAmazon.send(exchange, code, text.startsWith("{") ? "application/json" : "text/plain", text);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, offset, length);
        }
    }
}
