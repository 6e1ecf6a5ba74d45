/*
 * Runs two local HTTP servers that share static state guarded by the class lock: start empties
 * that state and opens the sockets only when none are open, and stop closes them. Tests load
 * patterns, a version with its file, and white-list entries, then read back a copy of the uploads.
 * Requests are routed by path ending: upload paths parse the multipart body into an Upload and
 * answer 0 only when the closing delimiter, version, FileName and a non-empty file1 are all
 * present, otherwise 2. The pattern, version and white-list paths answer JSON built from the held
 * data. A request with bad JSON gets 400, and an unknown path gets 404.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the report, end-user, update and white-list servers, on 127.0.0.1 ports 51900 and
 * 51700 (a hosts file points their names here). It stores each multipart upload and answers 0 when
 * the file arrived whole, 2 otherwise; it answers the pattern, version and white-list calls from
 * the data it holds, and serves the file that a version names.
 */
public final class ReportServer {
    /** One multipart upload as received. */
    public static final class Upload {
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, byte[]> fields = new HashMap<>();

        Upload(String path) {
            this.path = path;
        }
    }

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<Upload> uploads = new ArrayList<>();
    private static final Map<String, String> patterns = new HashMap<>();
    private static final List<String> whiteList = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static String version = null;
    private static String versionFile = null;
    private static String whiteListAnswer = null;

    private ReportServer() {
    }

    /** Starts listening, empty; a running server is emptied. */
    public static synchronized void start() throws IOException {
        uploads.clear();
        patterns.clear();
        whiteList.clear();
        files.clear();
        version = null;
        whiteListAnswer = null;
        if (servers.isEmpty()) {
            for (int port : new int[] {51900, 51700}) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", ReportServer::handle);
                server.start();
                servers.add(server);
            }
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public static synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** A detection pattern released at date (yyyy-MM-dd HH:mm:ss). */
    public static synchronized void addPattern(String pattern, String date) {
        patterns.put(pattern, date);
    }

    /** The version GetApkVersionAPI answers, its file served under /files/name. */
    public static synchronized void setVersion(int code, String name, byte[] apk) {
        version = String.valueOf(code);
        versionFile = name;
        files.put("/files/" + name, apk);
    }

    public static synchronized void addWhiteListEntry(String packageName) {
        whiteList.add(packageName);
    }

    /** Makes GetWhiteListAPI answer this text instead of the list. */
    public static synchronized void answerWhiteList(String text) {
        whiteListAnswer = text;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        byte[] raw = null;
        synchronized (ReportServer.class) {
            try {
                if (path.endsWith("TrialSystemAPIFormPost.aspx") || path.endsWith("UTSEndUserAPI.aspx")) {
                    answer = receive(exchange, path, body);
                } else if (path.endsWith("GetPatternAPI.aspx")) {
                    answer = patterns(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (path.endsWith("GetApkVersionAPI.aspx")) {
                    answer = version == null ? "{\"Error_code\":\"1\"}" : new JSONObject()
                            .put("Version", version).put("Release_Note", "version " + version)
                            .put("Package_Url", "http://updates.example:51900/files/" + versionFile).toString();
                } else if (path.endsWith("GetWhiteListAPI.aspx")) {
                    JSONArray list = new JSONArray();
                    for (String entry : whiteList) {
                        list.put(new JSONObject().put("sub_error_id", entry));
                    }
                    answer = whiteListAnswer != null ? whiteListAnswer : new JSONObject().put("whiteList", list).toString();
                } else if (files.containsKey(path)) {
                    answer = "";
                    raw = files.get(path);
                } else {
                    status = 404;
                    answer = "not found";
                }
            } catch (JSONException e) {
                status = 400;
                answer = "bad request";
            }
        }
        byte[] out = raw != null ? raw : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    /** Stores a multipart upload; "0" when version, FileName and a non-empty file1 came whole. */
    private static String receive(HttpExchange exchange, String path, byte[] body) {
        Upload upload = new Upload(path);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            upload.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String type = upload.headers.getOrDefault("content-type", "");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        boolean closed = text.endsWith(delimiter + "--\r\n");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            upload.fields.put(field, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        uploads.add(upload);
        boolean whole = closed && upload.fields.containsKey("version") && upload.fields.containsKey("FileName")
                && upload.fields.containsKey("file1") && upload.fields.get("file1").length > 0;
        return whole ? "0" : "2";
    }

    /** The patterns released after update_date, with this server's date. */
    private static String patterns(JSONObject request) throws JSONException {
        String since = request.getString("update_date");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> pattern : patterns.entrySet()) {
            if (pattern.getValue().compareTo(since) > 0) {
                list.put(new JSONObject().put("Pattern", pattern.getKey()));
            }
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return new JSONObject().put("Patternlist", list).put("serverDate", now).toString();
    }
}
