package com.selnevex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.score.rahasak.utils.OpusDecoder;
import com.selnevex.run.JsSide;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.linkplaysbc.SbcDecoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Until the voice service stand-in lands, this takes the app's voice requests: a JDK HTTP server on
 * 127.0.0.1 that keeps the body of each request to .../events and answers 204. It also signs the
 * app in (a stored token) and points it at the server; make it before the host screen starts.
 */
class VoiceCapture {
    final List<byte[]> events = new CopyOnWriteArrayList<>();

    VoiceCapture(Context context) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().endsWith("/events")) {
                events.add(body);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The app is already built: its endpoint is moved as the service's SetEndpoint directive does.
        Method setEndpoint = LPAVSManager.class.getDeclaredMethod("setEndpointUrl", String.class);
        setEndpoint.setAccessible(true);
        setEndpoint.invoke(LPAVSManager.getInstance(context), "http://127.0.0.1:" + server.getAddress().getPort());
        AvsUtil.getPreferences(context).edit()
                .putString("client_id_112017", "selnevex-test")
                .putString("access_token_112017", "token")
                .putLong("token_expires_112017", System.currentTimeMillis() + 3600_000L)
                .commit();
    }

    /** The phone is online: the connection service hears of the network. */
    static void online(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits for a request body that holds the bytes; null when none came in time. */
    byte[] await(JsSide js, byte[] part, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (byte[] body : events) {
                if (indexOf(body, part) >= 0) {
                    return body;
                }
            }
            js.idle(20);
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The 16-bit PCM that the frames decode to, frame after frame from a fresh decoder. */
    static byte[] pcm(byte[] codec, int frameSize) {
        OpusDecoder opus = new OpusDecoder();
        opus.a(16000, 1, 320);
        SbcDecoder sbc = new SbcDecoder();
        sbc.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at + frameSize <= codec.length; at += frameSize) {
            byte[] frame = Arrays.copyOfRange(codec, at, at + frameSize);
            short[] samples = new short[320];
            int n = frameSize == 64 ? sbc.decode(frame, samples) / 2 : opus.a(frame, samples);
            assertEquals(frameSize == 64 ? 128 : 320, n);
            for (int i = 0; i < n; i++) {
                out.write(samples[i]);
                out.write(samples[i] >> 8);
            }
        }
        return out.toByteArray();
    }
}
