// Replacement of ZenraVex's backend (its API and upload servers), which can't be had here: a small HTTP server on
// loopback that does the work of each endpoint WebRequests calls, keeping its state in memory where tests read it.
// It answers in the shapes the plug-in parses: {"data": {...}}, an error as {"data": {"error": {"code", "message"}}}.
package com.zenravex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ZenraVexServer {

    /** What the server asks a new session to record; null for sessions that record nothing. */
    public static class RecordingRequest {
        final int bitrate, framerate, seconds, chunkTime;
        final List<String> startingEvents;

        public RecordingRequest(int bitrate, int framerate, int seconds, int chunkTime, String... startingEvents) {
            this.bitrate = bitrate;
            this.framerate = framerate;
            this.seconds = seconds;
            this.chunkTime = chunkTime;
            this.startingEvents = Arrays.asList(startingEvents);
        }
    }

    public static class UploadedFile {
        public final String name;
        public final byte[] bytes;

        UploadedFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final Map<String, String> projectOfDeveloper;
    private final RecordingRequest recordingRequest;

    /** Registered devices: id -> the stats they were registered with. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Granted sessions: id -> device id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** What each endpoint was sent, by its path (/device/session/event, /failed, /pendingFiles, /complete). */
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    public final List<UploadedFile> uploads = new CopyOnWriteArrayList<>();

    /**
     * @param port The loopback port to listen on; 0 for any free one.
     * @param projectOfDeveloper The developer keys it knows, each with its project key.
     * @param recordingRequest What new sessions record, or null for no session.
     */
    public ZenraVexServer(int port, Map<String, String> projectOfDeveloper, RecordingRequest recordingRequest) throws IOException {
        this.projectOfDeveloper = projectOfDeveloper;
        this.recordingRequest = recordingRequest;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/device/register", exchange -> Answer(exchange, () -> Register(ReadJson(exchange))));
        server.createContext("/device/session/start", exchange -> Answer(exchange, () -> StartSession(ReadJson(exchange))));
        server.createContext("/device/session/event", exchange -> Answer(exchange, () -> Record(exchange, "device", devices)));
        for (String path : new String[] { "/device/session/failed", "/device/session/pendingFiles", "/device/session/complete" })
            server.createContext(path, exchange -> Answer(exchange, () -> Record(exchange, "session", sessions)));
        server.createContext("/upload", exchange -> Answer(exchange, () -> Upload(exchange)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String ApiEndpoint() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String UploadEndpoint() {
        return ApiEndpoint() + "/upload";
    }

    public void Stop() {
        server.stop(0);
    }

    public List<JSONObject> Received(String path) {
        return received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
    }

    private JSONObject Register(JSONObject body) throws JSONException {
        if (!KnowsKeys(body))
            return Error(401, "Unknown developer or project key.");
        String deviceId = UUID.randomUUID().toString();
        devices.put(deviceId, body);
        return SessionData(deviceId).put("device", new JSONObject().put("id", deviceId));
    }

    private JSONObject StartSession(JSONObject body) throws JSONException {
        if (!KnowsKeys(body))
            return Error(401, "Unknown developer or project key.");
        if (!devices.containsKey(body.optString("device")))
            return Error(404, "Unknown device.");
        return SessionData(body.getString("device"));
    }

    // A new session with what it records, when the server was started with a recording request.
    private JSONObject SessionData(String deviceId) throws JSONException {
        JSONObject data = new JSONObject();
        if (recordingRequest == null)
            return data;
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, deviceId);
        return data.put("session", new JSONObject().put("id", sessionId))
                .put("request", new JSONObject()
                        .put("bitrate", recordingRequest.bitrate)
                        .put("framerate", recordingRequest.framerate)
                        .put("seconds", recordingRequest.seconds)
                        .put("chunkTime", recordingRequest.chunkTime))
                .put("startingEvents", new JSONArray(recordingRequest.startingEvents));
    }

    // Keeps what the path was sent, when the device or session it names is known.
    private JSONObject Record(HttpExchange exchange, String key, Map<String, ?> known) throws IOException, JSONException {
        JSONObject body = ReadJson(exchange);
        if (!known.containsKey(body.optString(key)))
            return Error(404, "Unknown " + key + ".");
        Received(exchange.getRequestURI().getPath()).add(body);
        return new JSONObject();
    }

    // Stores the multipart form's "video" part with its file name.
    private JSONObject Upload(HttpExchange exchange) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"video\""))
                continue;
            String headers = part.substring(0, headersEnd);
            int nameStart = headers.indexOf("filename=\"") + "filename=\"".length();
            String fileName = headers.substring(nameStart, headers.indexOf('"', nameStart));
            String content = part.substring(headersEnd + 4, part.length() - 2);
            uploads.add(new UploadedFile(fileName, content.getBytes(StandardCharsets.ISO_8859_1)));
            return new JSONObject();
        }
        return Error(400, "No video part in the upload.");
    }

    private boolean KnowsKeys(JSONObject body) {
        return body.optString("project").equals(projectOfDeveloper.get(body.optString("developer")));
    }

    private static JSONObject ReadJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject Error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private interface Handler {
        JSONObject Handle() throws IOException, JSONException;
    }

    private static void Answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] answer;
        try {
            answer = new JSONObject().put("data", handler.Handle()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }
}
