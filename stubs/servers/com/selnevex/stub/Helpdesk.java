/*
 * Stand-in for the maker's helpdesk and log-upload servers, on 127.0.0.1 with an ephemeral port.
 * POST /api/v2/tickets.json with Basic auth and {"ticket":{"subject":..,"comment":{"body":..}}}
 * creates a ticket and answers 201 {"ticket":{"id":..,..}}; POST /api/v2/logs, a multipart form
 * with appName, subject, email, desc and the log zip as "file", stores the upload and answers its
 * confirmation id as plain text. Requests they can't take are refused with 401, 422 or 400.
 */
package com.selnevex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Helpdesk {
    public static class Ticket {
        public String authorization;
        public String json;
        public JsonObject ticket;
    }

    public static class Upload {
        public final Map<String, String> fields = new HashMap<>();
        /** The zip's entries by name, folders included, with their text. */
        public final Map<String, String> zip = new HashMap<>();
        public String confirmId;
    }

    public final List<Ticket> tickets = new CopyOnWriteArrayList<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private Helpdesk() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/tickets.json", exchange -> ticket(exchange));
        server.createContext("/api/v2/logs", exchange -> upload(exchange));
        server.start();
    }

    public static Helpdesk start() throws IOException {
        return new Helpdesk();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void ticket(HttpExchange exchange) throws IOException {
        Ticket ticket = new Ticket();
        ticket.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        ticket.json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String credentials = ticket.authorization == null || !ticket.authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(ticket.authorization.substring(6)), StandardCharsets.UTF_8);
        // Only the shape of the Basic credentials is checked, a non-empty user before the colon
        // and something after it, and no account is looked up, so any such pair gets a ticket
        // where a real helpdesk refuses credentials it does not know.
        if (!credentials.matches("[^:]+:.+")) {
            answer(exchange, 401, "{\"error\":\"Couldn't authenticate you\"}");
            return;
        }
        JsonObject body = JsonParser.parseString(ticket.json).getAsJsonObject().getAsJsonObject("ticket");
        String subject = body.has("subject") ? body.get("subject").getAsString() : "";
        String comment = body.has("comment") ? body.getAsJsonObject("comment").get("body").getAsString() : "";
        if (subject.isEmpty() || comment.isEmpty()) {
            answer(exchange, 422, "{\"error\":\"RecordInvalid\",\"description\":\"Subject and comment are required\"}");
            return;
        }
        synchronized (tickets) {
            ticket.ticket = new JsonObject();
            ticket.ticket.addProperty("id", tickets.size() + 1);
            ticket.ticket.addProperty("subject", subject);
            ticket.ticket.addProperty("description", comment);
            ticket.ticket.addProperty("status", "new");
            tickets.add(ticket);
        }
        JsonObject reply = new JsonObject();
        reply.add("ticket", ticket.ticket);
        answer(exchange, 201, reply.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            answer(exchange, 400, "multipart form expected");
            return;
        }
        Map<String, byte[]> parts = new HashMap<>();
        MultipartStream multipart = new MultipartStream(exchange.getRequestBody(),
                boundary.group(1).getBytes(StandardCharsets.US_ASCII), 4096, null);
        for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(multipart.readHeaders());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            multipart.readBodyData(data);
            if (name.find()) {
                parts.put(name.group(1), data.toByteArray());
            }
        }
        Upload upload = new Upload();
        for (String field : new String[]{"appName", "subject", "email", "desc"}) {
            if (!parts.containsKey(field)) {
                answer(exchange, 400, field + " is required");
                return;
            }
            upload.fields.put(field, new String(parts.get(field), StandardCharsets.UTF_8));
        }
        if (!upload.fields.get("email").matches("[^@\\s]+@[^@\\s]+")) {
            answer(exchange, 400, "invalid email");
            return;
        }
        if (parts.containsKey("file")) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("file")));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                upload.zip.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        if (upload.zip.isEmpty()) {
            answer(exchange, 400, "log zip is required");
            return;
        }
        synchronized (uploads) {
            upload.confirmId = upload.fields.get("appName") + "-" + (uploads.size() + 1);
            uploads.add(upload);
        }
        answer(exchange, 200, upload.confirmId);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        LoginWithAmazon.send(exchange, status, body.startsWith("{") ? "application/json" : "text/plain", body);
    }
}
