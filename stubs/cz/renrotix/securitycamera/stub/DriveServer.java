// Stand-in for Google's Drive v3 REST server (www.googleapis.com/drive/v3, not reachable from these machines): a local HTTP server keeping files in memory.
package cz.renrotix.securitycamera.stub;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Drive v3 REST server (not part of the app, not reachable from here): a plain
 * HTTP server on 127.0.0.1 answering the Drive calls the app's Drive client (google-api-services-
 * drive over NetHttpTransport) makes, with the files of each Google account kept in memory:
 * files.list ("q" queries of the forms the app sends: clauses joined by "and" out of
 * {@code mimeType = '..'}, {@code name = '..'}, {@code trashed = false}, {@code '..' in parents},
 * {@code modifiedTime >= '..'}, {@code appProperties has { key='..' and value='..' }}; results
 * ordered by name, all in one page), files.create (folders, and media uploads as resumable
 * uploads), files.update (PATCH, also as POST with X-HTTP-Method-Override), files.get
 * (metadata, or alt=media with Range), files.delete (also of a folder's content) and about.get
 * (storage quota). Requests need a bearer token of the GoogleAuthUtil stand-in; the token names
 * the account whose files are used. Errors answer Drive's JSON error body. Every request is
 * recorded ("METHOD path?query") for tests.
 */
public final class DriveServer {
    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    /** the storage limit of every account (15 GB, a free account's) */
    public static final long QUOTA_LIMIT = 15L << 30;

    /** One file or folder of an account's Drive. */
    public static final class DriveFile {
        public final String id;
        public final String owner;
        public volatile String name;
        public volatile String mimeType;
        public final List<String> parents = new ArrayList<>();
        public final Map<String, String> appProperties = new LinkedHashMap<>();
        public volatile long modifiedTime;
        public volatile byte[] content = new byte[0];
        public volatile boolean trashed;

        DriveFile(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject().put("kind", "drive#file").put("id", id).put("name", name)
                    .put("mimeType", mimeType).put("parents", new JSONArray(parents)).put("trashed", trashed)
                    .put("modifiedTime", rfc3339(modifiedTime));
            if (!MIME_FOLDER.equals(mimeType)) o.put("size", String.valueOf(content.length));
            if (!appProperties.isEmpty()) o.put("appProperties", new JSONObject(appProperties));
            return o;
        }

        @Override
        public String toString() { return name + " (" + id + ", " + mimeType + ", in " + parents + ")"; }
    }

    /** A resumable upload session: the file's metadata, waiting for its content. */
    private static final class Upload {
        final String owner;
        final JSONObject metadata;
        final String mimeType;

        Upload(String owner, JSONObject metadata, String mimeType) {
            this.owner = owner;
            this.metadata = metadata;
            this.mimeType = mimeType;
        }
    }

    private static final class Request {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String owner;
    }

    private static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int code, JSONObject o) {
            return new Reply(code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private static ServerSocket serverSocket;
    private static String baseUrl;
    private static final Map<String, DriveFile> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Upload> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static long nextId = 1;

    private DriveServer() {}

    /** Starts the server once (on a free port of 127.0.0.1) and returns its base URL ("http://127.0.0.1:port"). */
    public static synchronized String ensureStarted() {
        if (baseUrl != null) return baseUrl;
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the Google Drive stand-in", e);
        }
        baseUrl = "http://127.0.0.1:" + serverSocket.getLocalPort();
        ServerSocket socket = serverSocket;
        Thread t = new Thread(() -> acceptLoop(socket), "drive-stand-in-server");
        t.setDaemon(true);
        t.start();
        return baseUrl;
    }

    /** Stops the server (a later ensureStarted starts a new one on another port). */
    public static synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        baseUrl = null;
    }

    /** Empties every account's Drive. */
    public static void reset() {
        files.clear();
        uploads.clear();
        sessions.clear();
        requests.clear();
    }

    /** The requests served since the last reset, each as "METHOD path?query" (query decoded). */
    public static List<String> requests() { return new ArrayList<>(requests); }

    /** The files and folders of an account (in the order they were made), trashed ones too. */
    public static List<DriveFile> files(String owner) {
        List<DriveFile> out = new ArrayList<>();
        synchronized (files) {
            for (DriveFile f : files.values()) if (f.owner.equals(owner)) out.add(f);
        }
        return out;
    }

    // --- HTTP ---------------------------------------------------------------------------------

    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "drive-stand-in-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            Request r = readRequest(in);
            if (r == null) return;
            Reply reply;
            try {
                reply = handle(r);
            } catch (DriveError e) {
                reply = error(e.code, e.reason, e.getMessage());
            } catch (JSONException | RuntimeException e) {
                reply = error(400, "badRequest", "Bad request: " + e);
            }
            OutputStream out = socket.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.code).append(' ').append(reason(reply.code)).append("\r\n");
            if (reply.contentType != null) head.append("Content-Type: ").append(reply.contentType).append("\r\n");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 308: return "Resume Incomplete";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    private static Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) return null;
        String[] parts = first.split(" ");
        Request r = new Request();
        r.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                r.query.put(k, v);
            }
        }
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String size; (size = readLine(in)) != null; ) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && !size.isEmpty()) { /* trailers */ }
                    break;
                }
                out.write(readFully(in, n));
                readLine(in);
            }
            body = out.toByteArray();
        } else {
            String length = r.headers.get("content-length");
            body = length == null ? new byte[0] : readFully(in, Integer.parseInt(length));
        }
        if ("gzip".equalsIgnoreCase(r.headers.get("content-encoding"))) {
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = gz.readAllBytes();
            }
        }
        r.body = body;
        String override = r.headers.get("x-http-method-override");
        if ("POST".equals(r.method) && override != null) r.method = override.toUpperCase(Locale.US);
        StringBuilder line = new StringBuilder(r.method).append(' ').append(r.path);
        char sep = '?';
        for (Map.Entry<String, String> kv : r.query.entrySet()) {
            line.append(sep).append(kv.getKey()).append('=').append(kv.getValue());
            sep = '&';
        }
        requests.add(line.toString());
        return r;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, n - off);
            if (k < 0) throw new IOException("body cut short");
            off += k;
        }
        return b;
    }

    private static Reply error(int code, String reason, String message) {
        try {
            JSONObject err = new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
            return Reply.json(code, new JSONObject().put("error", err));
        } catch (JSONException e) {
            return new Reply(code, null, new byte[0]);
        }
    }

    // --- Drive v3 -----------------------------------------------------------------------------

    private static Reply handle(Request r) throws DriveError, JSONException, IOException {
        String auth = r.headers.get("authorization");
        r.owner = auth != null && auth.startsWith("Bearer ") ? GoogleAuthUtil.accountOfTokenStandIn(auth.substring(7)) : null;
        if (r.owner == null) throw new DriveError(401, "authError", "Invalid Credentials");
        String p = r.path;
        if (p.equals("/drive/v3/about") && r.method.equals("GET")) return about(r);
        if (p.equals("/drive/v3/files") && r.method.equals("GET")) return list(r);
        if (p.equals("/drive/v3/files") && r.method.equals("POST")) return Reply.json(200, fields(create(r.owner, json(r.body), null, null), r));
        // Only this exact path is matched. A media upload to an existing file, which is a PATCH to
        // /upload/drive/v3/files/ followed by an id, falls through to the 404 at the end, where
        // Drive replaces that file's content.
        if (p.equals("/upload/drive/v3/files")) return upload(r);
        if (p.startsWith("/drive/v3/files/")) {
            String id = p.substring("/drive/v3/files/".length());
            DriveFile f = find(r.owner, id);
            switch (r.method) {
                case "GET":
                    return "media".equals(r.query.get("alt")) ? media(f, r) : Reply.json(200, fields(f, r));
                case "PATCH":
                    update(f, json(r.body));
                    return Reply.json(200, fields(f, r));
                case "DELETE":
                    delete(f);
                    return new Reply(204, null, new byte[0]);
                default:
                    break;
            }
        }
        throw new DriveError(404, "notFound", "Not Found: " + r.method + " " + p);
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static DriveFile find(String owner, String id) throws DriveError {
        // Only ids made here are found. The alias root gives 404 on get, update or delete, where
        // Drive resolves root to the account's root folder.
        DriveFile f = files.get(id);
        if (f == null || !f.owner.equals(owner)) throw new DriveError(404, "notFound", "File not found: " + id + ".");
        return f;
    }

    /** The file's JSON with only the requested top-level fields ("fields=id", "fields=id,name"), or all. */
    private static JSONObject fields(DriveFile f, Request r) throws JSONException {
        JSONObject all = f.toJson();
        String fields = r.query.get("fields");
        // Without a fields parameter every field is returned, where Drive returns only kind, id,
        // name and mimeType by default.
        if (fields == null || fields.isEmpty() || fields.equals("*")) return all;
        JSONObject out = new JSONObject();
        for (String name : fields.split(",")) {
            String k = name.trim();
            if (all.has(k)) out.put(k, all.get(k));
        }
        return out;
    }

    /**
     * Drive refuses an about.get that has no fields parameter, while this one ignores fields and
     * always answers with both limit and usage.
     */
    private static Reply about(Request r) throws JSONException {
        long usage = 0;
        for (DriveFile f : files(r.owner)) usage += f.content.length;
        return Reply.json(200, new JSONObject().put("storageQuota", new JSONObject()
                .put("limit", String.valueOf(QUOTA_LIMIT)).put("usage", String.valueOf(usage))));
    }

    private static Reply list(Request r) throws DriveError, JSONException {
        List<Clause> query = parseQuery(r.query.get("q"));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile f : files(r.owner)) {
            boolean all = true;
            for (Clause c : query) all &= c.matches(f);
            if (all) found.add(f);
        }
        String order = r.query.get("orderBy");
        if (order != null && !order.isEmpty()) {
            // Only name is accepted as an order. Drive also accepts keys such as modifiedTime,
            // folder and the desc modifier, which are answered 400 here.
            if (!order.equals("name")) throw new DriveError(400, "invalid", "Invalid orderBy: " + order);
            found.sort((a, b) -> a.name.compareTo(b.name));
        }
        JSONArray out = new JSONArray();
        // Each file is written in full whatever the fields parameter asks, where Drive returns
        // only the requested fields.
        for (DriveFile f : found) out.put(f.toJson());
        return Reply.json(200, new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", out));
    }

    private static synchronized String newId() {
        return "1drv" + Long.toString(nextId++, 36) + Long.toHexString(System.nanoTime() & 0xffffff);
    }

    /** Makes a file of the account from its metadata (name, mimeType, parents, appProperties). */
    private static DriveFile create(String owner, JSONObject meta, String mimeType, byte[] content) throws DriveError, JSONException {
        DriveFile f = new DriveFile(newId(), owner);
        f.name = meta.optString("name", "Untitled");
        f.mimeType = meta.optString("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
        JSONArray parents = meta.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            for (int i = 0; i < parents.length(); i++) {
                String parent = parents.getString(i);
                if (!parent.equals("root")) {
                    DriveFile folder = find(owner, parent);
                    if (!MIME_FOLDER.equals(folder.mimeType)) throw new DriveError(400, "invalidParent", "Parent is not a folder: " + parent);
                }
                // The alias root is stored as written, so files show "root" among their parents,
                // where Drive stores and returns the root folder's own id.
                f.parents.add(parent);
            }
        } else {
            f.parents.add("root");
        }
        JSONObject props = meta.optJSONObject("appProperties");
        if (props != null) {
            for (Iterator<String> k = props.keys(); k.hasNext(); ) {
                String key = k.next();
                f.appProperties.put(key, props.getString(key));
            }
        }
        if (content != null) f.content = content;
        f.modifiedTime = System.currentTimeMillis();
        files.put(f.id, f);
        return f;
    }

    /**
     * Only the name, appProperties and trashed are changed. The addParents and removeParents query
     * parameters, a new mimeType and the other writable fields that Drive accepts are ignored.
     */
    private static void update(DriveFile f, JSONObject meta) throws JSONException {
        if (meta.has("name")) f.name = meta.getString("name");
        JSONObject props = meta.optJSONObject("appProperties");
        if (props != null) {
            for (Iterator<String> k = props.keys(); k.hasNext(); ) {
                String key = k.next();
                if (props.isNull(key)) f.appProperties.remove(key);
                else f.appProperties.put(key, props.getString(key));
            }
        }
        if (meta.has("trashed")) f.trashed = meta.getBoolean("trashed");
        f.modifiedTime = System.currentTimeMillis();
    }

    /** Deletes the file; a folder's files go with it (Drive deletes descendants the owner owns). */
    private static void delete(DriveFile f) {
        files.remove(f.id);
        for (DriveFile child : files(f.owner)) {
            if (child.parents.contains(f.id) && child.parents.size() == 1) delete(child);
        }
    }

    private static Reply media(DriveFile f, Request r) throws DriveError {
        if (MIME_FOLDER.equals(f.mimeType)) throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        byte[] c = f.content;
        String range = r.headers.get("range");
        if (range != null && range.startsWith("bytes=") && c.length > 0) {
            String[] se = range.substring(6).split("-", -1);
            // A suffix range such as bytes=-500 leaves the start empty, so parsing fails and the
            // request is answered 400, where Drive sends the last 500 bytes.
            long start = Long.parseLong(se[0]);
            long end = se.length > 1 && !se[1].isEmpty() ? Math.min(Long.parseLong(se[1]), c.length - 1) : c.length - 1;
            if (start >= c.length) throw new DriveError(416, "requestedRangeNotSatisfiable", "Range not satisfiable");
            byte[] part = java.util.Arrays.copyOfRange(c, (int) start, (int) end + 1);
            Reply reply = new Reply(206, f.mimeType, part);
            reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + c.length);
            return reply;
        }
        return new Reply(200, f.mimeType, c);
    }

    /** Media uploads: uploadType=resumable (start, then the content in one or more PUTs). */
    private static Reply upload(Request r) throws DriveError, JSONException, IOException {
        String type = r.query.get("uploadType");
        if ("resumable".equals(type) && r.method.equals("POST")) {
            String id = newId();
            uploads.put(id, new Upload(r.owner, json(r.body), r.headers.get("x-upload-content-type")));
            Reply reply = new Reply(200, null, new byte[0]);
            reply.headers.put("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id
                    + (r.query.containsKey("fields") ? "&fields=" + java.net.URLEncoder.encode(r.query.get("fields"), "UTF-8") : ""));
            return reply;
        }
        if ("resumable".equals(type) && r.method.equals("PUT")) {
            String id = r.query.get("upload_id");
            Upload u = id == null ? null : uploads.get(id);
            if (u == null || !u.owner.equals(r.owner)) throw new DriveError(404, "notFound", "Upload session not found");
            ByteArrayOutputStream data = sessionData(id);
            // The offset in Content-Range is not checked: each PUT's body is appended to the
            // session's bytes. A missing Content-Range or an unknown total (*) finishes the upload
            // at once. Drive instead places the bytes at the given offset and waits until the
            // total is known.
            String range = r.headers.get("content-range"); // "bytes a-b/total", "bytes */total" or absent
            data.write(r.body);
            long total = -1;
            if (range != null && range.contains("/")) {
                String t = range.substring(range.indexOf('/') + 1).trim();
                if (!t.equals("*")) total = Long.parseLong(t);
            }
            if (total >= 0 && data.size() < total) {
                Reply reply = new Reply(308, null, new byte[0]);
                reply.headers.put("Range", "bytes=0-" + (data.size() - 1));
                return reply;
            }
            uploads.remove(id);
            sessions.remove(id);
            DriveFile f = create(r.owner, u.metadata, u.mimeType, data.toByteArray());
            return Reply.json(200, fields(f, r));
        }
        // Only resumable uploads are served here. Drive also accepts uploadType media and
        // multipart, which are answered 400 here.
        throw new DriveError(400, "badRequest", "Unsupported upload " + r.method + " uploadType=" + type);
    }

    private static final Map<String, ByteArrayOutputStream> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    private static ByteArrayOutputStream sessionData(String id) {
        synchronized (sessions) {
            return sessions.computeIfAbsent(id, k -> new ByteArrayOutputStream());
        }
    }

    // --- the q language (only the forms the app sends) -----------------------------------------

    private interface Clause {
        boolean matches(DriveFile f);
    }

    private static List<Clause> parseQuery(String q) throws DriveError {
        List<Clause> out = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) return out;
        for (String part : splitAnd(q)) out.add(parseClause(part.trim()));
        return out;
    }

    /** Splits at " and " outside quotes and braces. */
    private static List<String> splitAnd(String q) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int braces = 0;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                braces++;
            } else if (!quoted && c == '}') {
                braces--;
            } else if (!quoted && braces == 0 && q.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(q.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        parts.add(q.substring(start));
        return parts;
    }

    private static final java.util.regex.Pattern EQUALS = java.util.regex.Pattern.compile("(mimeType|name)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final java.util.regex.Pattern TRASHED = java.util.regex.Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final java.util.regex.Pattern IN_PARENTS = java.util.regex.Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");
    private static final java.util.regex.Pattern MODIFIED = java.util.regex.Pattern.compile("modifiedTime\\s*(>=|>|<|<=|=)\\s*'([^']*)'");
    private static final java.util.regex.Pattern PROPERTY = java.util.regex.Pattern.compile(
            "appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s+and\\s+value\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*\\}");

    private static String unescape(String s) {
        return s.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static Clause parseClause(String c) throws DriveError {
        java.util.regex.Matcher m;
        if ((m = EQUALS.matcher(c)).matches()) {
            String field = m.group(1);
            String value = unescape(m.group(2));
            return field.equals("name") ? f -> value.equals(f.name) : f -> value.equals(f.mimeType);
        }
        if ((m = TRASHED.matcher(c)).matches()) {
            boolean value = Boolean.parseBoolean(m.group(1));
            return f -> f.trashed == value;
        }
        if ((m = IN_PARENTS.matcher(c)).matches()) {
            String parent = unescape(m.group(1));
            return f -> f.parents.contains(parent);
        }
        if ((m = MODIFIED.matcher(c)).matches()) {
            long t = parseTime(m.group(2));
            String op = m.group(1);
            return f -> {
                switch (op) {
                    case ">=": return f.modifiedTime >= t;
                    case ">": return f.modifiedTime > t;
                    case "<=": return f.modifiedTime <= t;
                    case "<": return f.modifiedTime < t;
                    default: return f.modifiedTime == t;
                }
            };
        }
        if ((m = PROPERTY.matcher(c)).matches()) {
            String key = unescape(m.group(1));
            String value = unescape(m.group(2));
            return f -> value.equals(f.appProperties.get(key));
        }
        throw new DriveError(400, "invalid", "Invalid Value: q (" + c + ")");
    }

    /** RFC 3339 time of a query ("2026-12-14T07:44:00", UTC when no zone is given). */
    private static long parseTime(String s) throws DriveError {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            SimpleDateFormat fmt = new SimpleDateFormat(p, Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            fmt.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = fmt.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) return d.getTime();
            } catch (RuntimeException ignored) {
            }
        }
        throw new DriveError(400, "invalid", "Invalid time: " + s);
    }

    private static String rfc3339(long ms) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new java.util.Date(ms));
    }
}
