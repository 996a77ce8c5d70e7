/*
 * Stand-in for Login with Amazon (a sign-in service: plain stand-in), on 127.0.0.1 over plain
 * http. GET /ap/oa answers the authorize query with a page whose links lead the browser to
 * redirect_uri with a new code (allow) or with error=access_denied (cancel); POST /auth/O2/token
 * exchanges a code it issued, once, or a refresh token it issued for tokens, and answers 400
 * otherwise. browse() plays the user's part on that page, since under Robolectric the WebView
 * loads nothing.
 */
package com.selnevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginWithAmazon {
    private final HttpServer server;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** Each token request's grant_type, in order; "refused" for one answered 400. */
    public final List<String> grants = new CopyOnWriteArrayList<>();

    private LoginWithAmazon() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(daemon()));
        server.createContext("/ap/oa", this::authorize);
        server.createContext("/auth/O2/token", this::token);
        server.start();
    }

    public static LoginWithAmazon start() {
        try {
            return new LoginWithAmazon();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The settings that point the app's sign-in at this service.
     */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("url_authorize", url() + "/ap/oa");
        settings.put("url_token", url() + "/auth/O2/token");
        return settings;
    }

    public boolean issued(String accessToken) {
        return accessTokens.contains(accessToken);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || query.get("client_id") == null || redirect == null) {
            send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.add(code);
        send(exchange, 200, "text/html", "<html><body>Allow " + query.get("client_id")
                + " to use Alexa?<a id=\"allow\" href=\"" + redirect + "?code=" + code + "&amp;scope=alexa%3Aall\">Allow</a>"
                + "<a id=\"cancel\" href=\"" + redirect
                + "?error_description=Access+not+permitted.&amp;error=access_denied\">Cancel</a></body></html>");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        boolean granted = "authorization_code".equals(grant) ? codes.remove(String.valueOf(form.get("code")))
                : "refresh_token".equals(grant) && refreshTokens.contains(String.valueOf(form.get("refresh_token")));
        grants.add(granted ? grant : "refused");
        if (!granted) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "Atza|" + UUID.randomUUID();
        String refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : "Atzr|" + UUID.randomUUID();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    /**
     * Opens the login activity the app has started and hands the address that the page's link
     * "allow" or "cancel" leads to (or the address given) to its WebViewClient, as the WebView does
     * on a navigation. Returns that address.
     */
    public String browse(String link) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(AlexaLoginActivity.class, intent).setup().get().findViewById(R.id.id_webView);
        String url = link;
        if (!link.startsWith("http")) {
            try (InputStream page = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
                Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]*)\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
                url = m.find() ? m.group(1).replace("&amp;", "&") : null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        System.out.println("[browser] " + url);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        return url;
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                values.putIfAbsent(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return values;
    }

    static ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
