/*
 * Stand-in for the Alexa Voice Service (plain stand-in: speech recognition and Alexa's answers
 * can't be rebuilt), on 127.0.0.1 over plain http/1.1. Every request must carry a bearer token
 * that the Login with Amazon stand-in issued, else 403. GET /ping answers 204. GET
 * /{version}/directives is the downchannel: a multipart/related stream held open that carries
 * each directive a run queues; a newer downchannel takes over from an older one. POST
 * /{version}/events reads the multipart metadata (and a Recognize's audio part) and records the
 * event; it answers 204 unless a run has set an answer for that event's name. A Recognize is
 * listened to as its audio streams in: once speech has been followed by half a second of silence,
 * StopCapture goes out on the downchannel; when the audio has ended, the answer is 204 if no
 * speech came, else StopCapture, a Speak of stubs/data/speak.mp3 (a cid: part) whose token names
 * the dialogRequestId and the length of speech heard, and the directives a run gave reply().
 * Without a token it serves what Play directives name: GET /audio/{name}-{ms}.wav is a WAV tone
 * of that many milliseconds, GET /playlist/{a}+{b}.m3u a playlist of those /audio files.
 */
package com.selnevex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AlexaVoiceService {
    /**
     * One request the service took: name is "ping", "directives", the path of an audio or
     * playlist GET, or the event's "Namespace.Name"; metadata is the event's parsed JSON and
     * audio its audio part, if any.
     */
    public static class Received {
        public final String name;
        public final String token;
        public final JsonObject metadata;
        public final byte[] audio;

        Received(String name, String token, JsonObject metadata, byte[] audio) {
            this.name = name;
            this.token = token;
            this.metadata = metadata;
            this.audio = audio;
        }
    }

    /**
     * Answers one event; it must send the response.
     */
    public interface Answer {
        void answer(Received event, HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final LoginWithAmazon lwa;
    private final List<Received> received = new ArrayList<>();
    private final BlockingDeque<byte[]> directives = new LinkedBlockingDeque<>();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final AtomicInteger downchannels = new AtomicInteger();
    private final List<String> replies = new CopyOnWriteArrayList<>();

    private AlexaVoiceService(LoginWithAmazon lwa) throws IOException {
        this.lwa = lwa;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(LoginWithAmazon.daemon()));
        server.createContext("/", this::handle);
        server.start();
        answers.put("SpeechRecognizer.Recognize", this::recognize);
    }

    public static AlexaVoiceService start(LoginWithAmazon lwa) {
        try {
            return new AlexaVoiceService(lwa);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The setting that points the app's link at this service.
     */
    public Map<String, String> settings() {
        return Collections.singletonMap("url_endpoint", url());
    }

    /**
     * Sends the directive JSON as a part on the open downchannel, or on the next one.
     */
    public void queue(String directive) {
        directives.add(json(directive));
    }

    /**
     * Sends an audio part with that Content-ID on the downchannel, for a directive's cid: URL.
     */
    public void queueAudio(String contentId, byte[] audio) {
        directives.add(part("Content-Type: application/octet-stream\r\nContent-ID: <" + contentId + ">", audio));
    }

    public String audio(String name) {
        return url() + "/audio/" + name + ".wav";
    }

    public String playlist(String... names) {
        return url() + "/playlist/" + String.join("+", names) + ".m3u";
    }

    /**
     * A WAV file of that many milliseconds of a 440 Hz tone, 8 kHz mono 16-bit.
     */
    public static byte[] wav(int millis) {
        ByteBuffer wav = ByteBuffer.allocate(44 + millis * 16).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + millis * 16).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(millis * 16);
        for (int i = 0; i < millis * 8; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    /**
     * Sends the directive JSON in the answer to the next Recognize that heard speech.
     */
    public void reply(String directive) {
        replies.add(directive);
    }

    public void answer(String eventName, Answer answer) {
        answers.put(eventName, answer);
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Waits for the request of that name after the first skip ones; null when it did not come.
     */
    public Received await(String name, int skip, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                int seen = 0;
                for (Received r : received) {
                    if (r.name.equals(name) && seen++ == skip) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    public static String directive(String namespace, String name, String payload) {
        return directive(namespace, name, payload, null);
    }

    static String directive(String namespace, String name, String payload, String dialogRequestId) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + namespace + "\",\"name\":\"" + name
                + "\",\"messageId\":\"" + UUID.randomUUID() + (dialogRequestId == null ? "" : "\",\"dialogRequestId\":\"" + dialogRequestId)
                + "\"},\"payload\":" + payload + "}}";
    }

    public static byte[] part(String headers, byte[] body) {
        byte[] head = (headers + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    public static byte[] json(String json) {
        return part("Content-Type: application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers 200 with a multipart/related body holding the parts.
     */
    public static void multipart(HttpExchange exchange, byte[]... parts) throws IOException {
        String boundary = open(exchange);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(part);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    private static String open(HttpExchange exchange) {
        String boundary = "avs-" + UUID.randomUUID();
        exchange.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + boundary + "; type=application/json");
        return boundary;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/(audio|playlist)/.*")) {
            record(new Received(path, token, null, null));
            String name = path.substring(path.indexOf('/', 1) + 1, path.length() - 4);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            for (String entry : name.split("\\+")) {
                playlist.append(audio(entry)).append('\n');
            }
            byte[] body = path.startsWith("/audio/") ? wav(Integer.parseInt(name.substring(name.lastIndexOf('-') + 1)))
                    : playlist.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // a player that has read the header it needed may hang up
            }
        } else if (!lwa.issued(token)) {
            exchange.sendResponseHeaders(403, -1);
        } else if (path.equals("/ping")) {
            record(new Received("ping", token, null, null));
            exchange.sendResponseHeaders(204, -1);
        } else if (path.matches("/[^/]+/directives")) {
            record(new Received("directives", token, null, null));
            downchannel(exchange);
        } else if (path.matches("/[^/]+/events") && exchange.getRequestMethod().equals("POST")) {
            Received event = event(exchange, token);
            record(event);
            Answer answer = answers.get(event.name);
            if (answer != null) {
                answer.answer(event, exchange);
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private void downchannel(HttpExchange exchange) throws IOException {
        int mine = downchannels.incrementAndGet();
        String boundary = open(exchange);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            while (mine == downchannels.get()) {
                byte[] directive = directives.poll(100, TimeUnit.MILLISECONDS);
                if (directive == null) {
                    continue;
                }
                try {
                    out.write(directive);
                    out.write(("\r\n--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    directives.addFirst(directive);
                    throw e;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Whether the 20 ms of 16 kHz 16-bit audio at offset hold speech rather than silence.
     */
    private static boolean speech(byte[] pcm, int offset) {
        long sum = 0;
        for (int i = offset; i < offset + 640; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
            sum += sample * sample;
        }
        return sum / 320 > 300 * 300;
    }

    private void recognize(Received event, HttpExchange exchange) throws IOException {
        String dialog = event.metadata.getAsJsonObject("event").getAsJsonObject("header").get("dialogRequestId").getAsString();
        int heard = 0;
        for (int i = 0; event.audio != null && i + 640 <= event.audio.length; i += 640) {
            heard += speech(event.audio, i) ? 20 : 0;
        }
        if (heard == 0) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        List<byte[]> parts = new ArrayList<>();
        parts.add(json(directive("SpeechRecognizer", "StopCapture", "{}", dialog)));
        parts.add(json(directive("SpeechSynthesizer", "Speak", "{\"url\":\"cid:speak-" + dialog
                + "\",\"format\":\"AUDIO_MPEG\",\"token\":\"" + dialog + "#heard-" + heard + "ms\"}", dialog)));
        try (InputStream mp3 = AlexaVoiceService.class.getResourceAsStream("/speak.mp3")) {
            parts.add(part("Content-Type: application/octet-stream\r\nContent-ID: <speak-" + dialog + ">", mp3.readAllBytes()));
        }
        for (String reply : replies) {
            replies.remove(reply);
            parts.add(json(reply));
        }
        multipart(exchange, parts.toArray(new byte[0][]));
    }

    /**
     * Takes a Recognize's audio as it comes and sends StopCapture on the downchannel once speech
     * has been followed by 500 ms of silence.
     */
    private class Listener extends ByteArrayOutputStream {
        private final String dialogRequestId;
        private int analysed;
        private int speechFrames;
        private int silentFrames;

        Listener(String dialogRequestId) {
            this.dialogRequestId = dialogRequestId;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            for (; analysed + 640 <= count && silentFrames < 25; analysed += 640) {
                boolean loud = speech(buf, analysed);
                speechFrames += loud ? 1 : 0;
                silentFrames = loud || speechFrames == 0 ? 0 : silentFrames + 1;
                if (silentFrames == 25) {
                    directives.addFirst(json(directive("SpeechRecognizer", "StopCapture", "{}", dialogRequestId)));
                }
            }
        }
    }

    private Received event(HttpExchange exchange, String token) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.UTF_8), 8192, null);
        JsonObject metadata = null;
        byte[] audio = null;
        for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
            String headers = parts.readHeaders();
            ByteArrayOutputStream body = headers.contains("name=\"audio\"") && metadata != null
                    ? new Listener(metadata.getAsJsonObject("event").getAsJsonObject("header").get("dialogRequestId").getAsString())
                    : new ByteArrayOutputStream();
            parts.readBodyData(body);
            if (headers.contains("name=\"metadata\"")) {
                metadata = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            } else if (headers.contains("name=\"audio\"")) {
                audio = body.toByteArray();
            }
        }
        JsonObject header = metadata.getAsJsonObject("event").getAsJsonObject("header");
        return new Received(header.get("namespace").getAsString() + "." + header.get("name").getAsString(), token, metadata, audio);
    }

    private void record(Received r) {
        System.out.println("[AVS] " + url() + " received " + r.name);
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
    }
}
