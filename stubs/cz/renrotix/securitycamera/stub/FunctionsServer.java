// Stand-in for the app's Cloud Functions backend (a server that is not on these machines): a local HTTP server answering the functions the app calls.
package cz.renrotix.securitycamera.stub;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's Cloud Functions backend (not part of the app, not on these machines): a
 * plain HTTP server on 127.0.0.1 that answers each function the app calls, working on the
 * in-process Firebase stand-ins (Firestore, Realtime Database, Storage, Auth) and handing the
 * device messages it sends to the app's messaging service, as FCM does. Callables
 * ("/stand-in/{region}/{name}", body {"data": ...}, the caller's id token as bearer) answer
 * {"result": {...}}, with the app's own convention inside: "result" is "" for success, or
 * "error" with "error_code". Plain HTTP functions ("/{name}") answer their JSON directly.
 * Every call and every message is recorded for tests.
 */
public final class FunctionsServer {

    /** One call received: function name, request data, caller's uid (null if none) and the reply. */
    public static final class Call {
        public final String name;
        public final JSONObject data;
        public final String uid;
        public volatile JSONObject reply;

        Call(String name, JSONObject data, String uid) {
            this.name = name;
            this.data = data;
            this.uid = uid;
        }

        @Override
        public String toString() { return name + " " + data + " -> " + reply; }
    }

    /** One device message sent by a function ("jsonData" as FCM data), with the target's token. */
    public static final class Message {
        public final String token;
        public final JSONObject json;
        public final boolean delivered;

        Message(String token, JSONObject json, boolean delivered) {
            this.token = token;
            this.json = json;
            this.delivered = delivered;
        }

        @Override
        public String toString() { return "to " + token + ": " + json; }
    }

    /** A function's refusal, reported the app's way: {"result": "error", "error_code": code}. */
    static final class FnError extends Exception {
        FnError(String code) { super(code); }
    }

    static final String URL_PROPERTY = "securitycamera.functions.url";

    private static ServerSocket serverSocket;
    private static String baseUrl;
    private static final List<Call> calls = new CopyOnWriteArrayList<>();
    private static final List<Message> messages = new CopyOnWriteArrayList<>();
    private static volatile String country = "CZ";
    private static volatile boolean forbiddenCountry = false;

    private FunctionsServer() {}

    /** Starts the server once (on a free port of 127.0.0.1) and returns its base URL. */
    public static synchronized String ensureStarted() {
        if (baseUrl != null) return baseUrl;
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the Cloud Functions stand-in", e);
        }
        baseUrl = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
        installTriggers();
        Thread t = new Thread(FunctionsServer::acceptLoop, "functions-stand-in-server");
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
        if (baseUrl != null && baseUrl.equals(System.getProperty(URL_PROPERTY))) System.clearProperty(URL_PROPERTY);
        serverSocket = null;
        baseUrl = null;
    }

    /** Forgets recorded calls and messages and restores the default answers. */
    public static void reset() {
        calls.clear();
        messages.clear();
        country = "CZ";
        forbiddenCountry = false;
        if (baseUrl != null) installTriggers();
    }

    private static com.google.firebase.firestore.ListenerRegistration usersTrigger;

    /**
     * The backend's Firestore trigger: a user's "country" (users/{uid}) becomes the "country"
     * custom claim of the account, seen in the next id token; the user's devices are asked to
     * refresh their token. Installed again after a reset of
     * the store (which drops all listeners).
     */
    private static synchronized void installTriggers() {
        installAlarmsTrigger();
        if (usersTrigger != null) usersTrigger.remove();
        // Unlike a Cloud Functions Firestore trigger, which fires only for writes made after it
        // exists, this listener's first snapshot reports every stored user document as ADDED. So
        // every existing user whose claims exist and whose "country" differs from the claim gets
        // the claim set and a refresh message as soon as the listener is installed, and again
        // after each reset.
        usersTrigger = FirebaseFirestore.getInstance().collection("users").addSnapshotListener(Runnable::run, com.google.firebase.firestore.MetadataChanges.EXCLUDE, (snap, e) -> {
            if (snap == null) return;
            for (com.google.firebase.firestore.DocumentChange change : snap.getDocumentChanges()) {
                if (change.getType() == com.google.firebase.firestore.DocumentChange.Type.REMOVED) continue;
                Object c = change.getDocument().get("country");
                String uid = change.getDocument().getId();
                Map<String, Object> claims = FirebaseAuth.getCustomClaimsStandIn(uid);
                if (claims == null || c == null || c.equals(claims.get("country"))) continue;
                claims.put("country", c);
                FirebaseAuth.setCustomClaimsStandIn(uid, claims);
                // the user's devices are told to refresh their id token (FCM "updateAccountToken")
                Set<String> tokens = new LinkedHashSet<>();
                for (String devices : new String[]{"cameras", "monitors"})
                    for (QueryDocumentSnapshot d : where(devices, "userId", uid)) tokens.add(d.getString("fbToken"));
                for (String token : tokens) {
                    try {
                        send(token, new JSONObject().put("objType", "updateAccountToken"));
                    } catch (JSONException | RuntimeException ignored) {
                        // a trigger's failure never reaches the client's write
                    }
                }
            }
        });
    }

    private static final Set<String> ALERT_NODES = new LinkedHashSet<>(java.util.Arrays.asList("images", "media"));

    /**
     * The backend's day summaries: for every day with alerts of a camera
     * (alarms/{user}/{camera}/images|media/{day}/{time}) it keeps alarms/{user}/{camera}/days/{day}
     * with "count" (alerts of the day), "lastTimeStamp" ("{day}_{time}" of the latest) and "i"
     * (the node the day is read from: "images" while old-style image alerts exist, else "media");
     * a day without alerts loses its summary. Only what differs is written.
     */
    private static void updateDaySummaries(com.google.firebase.database.DataSnapshot alarms) {
        for (com.google.firebase.database.DataSnapshot user : alarms.getChildren())
            for (com.google.firebase.database.DataSnapshot cam : user.getChildren()) {
                Map<String, Object> updates = new LinkedHashMap<>();
                Set<String> days = new LinkedHashSet<>();
                for (String node : ALERT_NODES)
                    for (com.google.firebase.database.DataSnapshot day : cam.child(node).getChildren()) days.add(day.getKey());
                for (String day : days) {
                    com.google.firebase.database.DataSnapshot images = cam.child("images").child(day);
                    com.google.firebase.database.DataSnapshot media = cam.child("media").child(day);
                    String last = "";
                    for (com.google.firebase.database.DataSnapshot t : images.getChildren()) if (t.getKey().compareTo(last) > 0) last = t.getKey();
                    for (com.google.firebase.database.DataSnapshot t : media.getChildren()) if (t.getKey().compareTo(last) > 0) last = t.getKey();
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("count", images.getChildrenCount() + media.getChildrenCount());
                    summary.put("lastTimeStamp", day + "_" + last);
                    summary.put("i", images.getChildrenCount() > 0 ? "images" : "media");
                    com.google.firebase.database.DataSnapshot old = cam.child("days").child(day);
                    for (Map.Entry<String, Object> e : summary.entrySet())
                        if (!e.getValue().equals(old.child(e.getKey()).getValue())) updates.put("days/" + day + "/" + e.getKey(), e.getValue());
                }
                for (com.google.firebase.database.DataSnapshot day : cam.child("days").getChildren())
                    if (!days.contains(day.getKey())) updates.put("days/" + day.getKey(), null);
                if (!updates.isEmpty()) cam.getRef().updateChildren(updates);
            }
    }

    private static com.google.firebase.database.ValueEventListener alarmsTrigger;
    private static Set<String> knownAlarms;

    /**
     * The backend's Realtime Database trigger: a new alert of a camera
     * (alarms/{user}/{camera}/media|images/{day}/{time}) is announced to the monitors of the
     * camera's users with an "alarmImage" message.
     */
    private static void installAlarmsTrigger() {
        DatabaseReference alarms = FirebaseDatabase.getInstance().getReference("alarms");
        if (alarmsTrigger != null) alarms.removeEventListener(alarmsTrigger);
        knownAlarms = null;
        alarmsTrigger = alarms.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                Set<String> now = new LinkedHashSet<>();
                for (com.google.firebase.database.DataSnapshot user : snapshot.getChildren())
                    for (com.google.firebase.database.DataSnapshot cam : user.getChildren())
                        for (com.google.firebase.database.DataSnapshot type : cam.getChildren())
                            if (ALERT_NODES.contains(type.getKey()))
                            for (com.google.firebase.database.DataSnapshot day : type.getChildren())
                                for (com.google.firebase.database.DataSnapshot time : day.getChildren())
                                    now.add(cam.getKey() + "/" + day.getKey() + "_" + time.getKey());
                // Summaries are recomputed on every snapshot, the first one included, so days
                // holding alerts stored before the listener existed also get summaries written.
                // The announcement below skips those alerts. A Realtime Database trigger on the
                // platform runs only for writes made after it is deployed.
                updateDaySummaries(snapshot);
                Set<String> before = knownAlarms;
                knownAlarms = now;
                if (before == null) return; // the alerts stored before the trigger existed
                for (String alarm : now) {
                    if (before.contains(alarm)) continue;
                    String cameraId = alarm.substring(0, alarm.indexOf('/'));
                    try {
                        DocumentSnapshot cam = doc("cameras", cameraId);
                        if (cam == null) continue;
                        JSONObject msg = new JSONObject().put("objType", "alarmImage").put("cameraId", cameraId)
                                .put("timeStamp", alarm.substring(alarm.indexOf('/') + 1));
                        if (cam.getString("name") != null) msg.put("cameraName", cam.getString("name"));
                        for (String u : cameraUsers(cam))
                            for (QueryDocumentSnapshot mon : where("monitors", "userId", u)) send(mon.getString("fbToken"), msg);
                    } catch (JSONException ignored) {
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
    }

    public static List<Call> calls() { return new ArrayList<>(calls); }

    public static List<Call> calls(String name) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) if (c.name.equals(name)) out.add(c);
        return out;
    }

    public static List<Message> messages() { return new ArrayList<>(messages); }

    /** What initialValidation answers: the caller's country and whether it is forbidden. */
    public static void setInitialValidation(String countryCode, boolean forbidden) {
        country = countryCode;
        forbiddenCountry = forbidden;
    }

    // ------------------------------------------------------------------ HTTP

    private static void acceptLoop() {
        ServerSocket s = serverSocket;
        while (s != null && !s.isClosed()) {
            try {
                Socket socket = s.accept();
                Thread t = new Thread(() -> handle(socket), "functions-stand-in-call");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void handle(Socket socket) {
        try (Socket sock = socket) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int i = line.indexOf(':');
                if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
            }
            // Only a body announced by Content-Length is read. A chunked request body, which a
            // Cloud Functions endpoint accepts, is read here as empty and becomes an empty request
            // object.
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            if ("GET".equals(method) && path.startsWith("/speed/")) {
                respond(sock.getOutputStream(), 200, "application/octet-stream", speedFile(path));
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            String text = new String(body, StandardCharsets.UTF_8);
            JSONObject request = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            // On the platform a callable accepts only POST with a JSON body and refuses other
            // methods. Here any method reaches the callable or HTTP handler, and only a GET under
            // "/speed/" is set apart.
            if (path.startsWith("/stand-in/")) {
                callable(sock.getOutputStream(), name, request, headers.get("authorization"));
            } else {
                httpFunction(sock.getOutputStream(), name, request);
            }
        } catch (Exception e) {
            // the connection is dropped; the caller sees a network error
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static void respondJson(OutputStream out, int status, JSONObject json) throws IOException {
        respond(out, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Files of the connection-speed measurement: file1m.bin and file4m.bin. */
    private static byte[] speedFile(String path) {
        int mb = path.endsWith("file4m.bin") ? 4 : 1;
        return new byte[mb * 1024 * 1024];
    }

    private static void httpFunction(OutputStream out, String name, JSONObject request) throws IOException, JSONException {
        Call call = new Call(name, request, null);
        calls.add(call);
        JSONObject reply;
        int status = 200;
        if ("initialValidation".equals(name)) {
            reply = new JSONObject();
            reply.put("country", country);
            reply.put("isForbiddenCountry", forbiddenCountry);
        } else {
            status = 404;
            reply = new JSONObject().put("error", "unknown function " + name);
        }
        call.reply = reply;
        respondJson(out, status, reply);
    }

    private static void callable(OutputStream out, String name, JSONObject request, String authorization) throws IOException, JSONException {
        Object dataObj = request.opt("data");
        JSONObject data = dataObj instanceof JSONObject ? (JSONObject) dataObj : new JSONObject();
        String uid = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            Map<String, Object> claims = FirebaseAuth.verifyIdTokenStandIn(authorization.substring(7));
            if (claims != null) uid = (String) claims.get("user_id");
        }
        Call call = new Call(name, data, uid);
        calls.add(call);
        // On the platform only a bad token is refused before the function runs; a call without a
        // token reaches the function with no auth. Here both cases get 401 UNAUTHENTICATED, and no
        // function runs.
        if (uid == null) {
            JSONObject err = new JSONObject().put("error", new JSONObject().put("status", "UNAUTHENTICATED").put("message", "The function must be called while authenticated."));
            call.reply = err;
            respondJson(out, 401, err);
            return;
        }
        JSONObject result;
        try {
            result = run(name, data, uid);
            if (!result.has("result")) result.put("result", "");
        } catch (FnError e) {
            result = new JSONObject().put("result", "error").put("error_code", e.getMessage());
        } catch (Exception e) {
            JSONObject err = new JSONObject().put("error", new JSONObject().put("status", "INTERNAL").put("message", String.valueOf(e)));
            call.reply = err;
            respondJson(out, 500, err);
            return;
        }
        result.put("tssec", System.currentTimeMillis() / 1000);
        call.reply = result;
        respondJson(out, 200, new JSONObject().put("result", result));
    }

    // ------------------------------------------------------------------ functions

    private static JSONObject run(String name, JSONObject data, String uid) throws Exception {
        switch (name) {
            case "jsonForCameraC": return jsonForCamera(data, uid);
            case "jsonForMonitorC": return jsonForMonitor(data);
            case "jsonForMonitorsC": return jsonForMonitors(data);
            case "sendHotImageC": return sendHotImage(data, uid);
            case "cameraExistance": return cameraExistance(data, uid);
            case "sharings": return sharings(data, uid);
            case "acceptInvitationC": return acceptInvitation(data, uid);
            case "alarmsMassDeleteC": return alarmsMassDelete(data);
            case "afterLowDiscC": return jsonForMonitors(data.has("objType") ? data : data.put("objType", "afterLowDisc"));
            case "purchases": return purchases(data, uid);
            // On the platform, a call to a function name that does not exist gets HTTP 404 from
            // the platform itself. Here it answers 200 with the app-style result "error" and
            // error_code "unknown_function".
            default: throw new FnError("unknown_function");
        }
    }

    private static FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }

    private static DocumentSnapshot doc(String collection, String id) {
        if (id == null || id.isEmpty()) return null;
        DocumentSnapshot d = db().collection(collection).document(id).get().getResult();
        return d.exists() ? d : null;
    }

    private static List<QueryDocumentSnapshot> where(String collection, String field, Object value) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : db().collection(collection).whereEqualTo(field, value).get().getResult()) out.add(d);
        return out;
    }

    private static List<QueryDocumentSnapshot> where(String collection, FieldPath field, Object value) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : db().collection(collection).whereEqualTo(field, value).get().getResult()) out.add(d);
        return out;
    }

    /** Users allowed to see a camera: its owner and the users it is shared with. */
    @SuppressWarnings("unchecked")
    private static Set<String> cameraUsers(DocumentSnapshot camera) {
        Set<String> users = new LinkedHashSet<>();
        if (camera.getString("userId") != null) users.add(camera.getString("userId"));
        Object sharings = camera.get("sharings");
        if (sharings instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) sharings).entrySet())
                if (Boolean.TRUE.equals(e.getValue())) users.add(e.getKey());
        return users;
    }

    private static DocumentSnapshot camera(JSONObject data) throws FnError {
        DocumentSnapshot cam = doc("cameras", data.optString("cameraId", null));
        if (cam == null) throw new FnError("camera_not_found");
        return cam;
    }

    private static JSONArray iceServers() throws JSONException {
        return new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("stun:127.0.0.1:3478")));
    }

    /** Hands {"jsonData": json} to the device with this token (the app's messaging service). */
    private static void send(String token, JSONObject json) {
        boolean delivered = false;
        if (token != null) {
            Map<String, String> payload = new HashMap<>();
            payload.put("jsonData", json.toString());
            String localToken = null;
            try {
                localToken = FirebaseMessaging.getInstance().getToken().getResult();
            } catch (RuntimeException ignored) {
            }
            Context context = FirebaseApp.getInstance().getApplicationContext();
            // FCM delivers to whichever device holds the token. Here only a message addressed to
            // this process's own token reaches the app's messaging service. Any other token, or a
            // null one, is only recorded with delivered false and never arrives anywhere.
            if (token.equals(localToken) && context != null) {
                RemoteMessage message = new RemoteMessage.Builder(token).setData(payload).build();
                android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
                main.post(() -> FirebaseMessaging.deliverStandIn(context, message));
                delivered = true;
            }
        }
        messages.add(new Message(token, json, delivered));
    }

    private static JSONObject jsonForCamera(JSONObject data, String uid) throws Exception {
        DocumentSnapshot cam = camera(data);
        if (!cameraUsers(cam).contains(uid)) throw new FnError("permission_denied");
        JSONObject reply = new JSONObject();
        String objType = data.optString("objType");
        JSONObject message = new JSONObject(data.toString());
        if ("startRtcCall".equals(objType) || "startRtcDataCall".equals(objType)) {
            message.put("iceServers", iceServers());
            reply.put("iceServers", iceServers());
        }
        if ("measureConn".equals(objType)) reply.put("downloadUrl", ensureStarted() + "speed");
        send(cam.getString("fbToken"), message);
        return reply;
    }

    private static JSONObject jsonForMonitor(JSONObject data) throws Exception {
        DocumentSnapshot mon = doc("monitors", data.optString("monitorId", null));
        if (mon == null) throw new FnError("monitor_not_found");
        send(mon.getString("fbToken"), data);
        return new JSONObject();
    }

    private static JSONObject jsonForMonitors(JSONObject data) throws Exception {
        DocumentSnapshot cam = camera(data);
        // the monitors show the camera by its name (AppNotifications reads "cameraName")
        if (!data.has("cameraName") && cam.getString("name") != null) data.put("cameraName", cam.getString("name"));
        int sent = 0;
        for (String user : cameraUsers(cam)) {
            for (QueryDocumentSnapshot mon : where("monitors", "userId", user)) {
                send(mon.getString("fbToken"), data);
                sent++;
            }
        }
        return new JSONObject().put("sent", sent);
    }

    /** Cameras a user sees: own ones and those shared with the user. */
    private static List<QueryDocumentSnapshot> visibleCameras(String uid) {
        List<QueryDocumentSnapshot> cams = new ArrayList<>(where("cameras", "userId", uid));
        cams.addAll(where("cameras", FieldPath.of("sharings", uid), true));
        return cams;
    }

    private static JSONObject sendHotImage(JSONObject data, String uid) throws Exception {
        JSONObject reply = new JSONObject();
        for (QueryDocumentSnapshot cam : visibleCameras(uid)) {
            JSONObject order = new JSONObject().put("objType", "sendHotImage").put("cameraId", cam.getId())
                    .put("monitorId", data.optString("monitorId"));
            send(cam.getString("fbToken"), order);
        }
        if (data.has("getIceServers")) reply.put("iceServers", iceServers());
        return reply;
    }

    private static JSONObject cameraExistance(JSONObject data, String uid) throws Exception {
        String objType = data.optString("objType");
        switch (objType) {
            case "cameraExists":
                return new JSONObject().put("exists", doc("cameras", data.optString("cameraId", null)) != null);
            case "turnMotionAllCameras": {
                boolean motion = data.optBoolean("motion");
                int count = 0;
                for (QueryDocumentSnapshot cam : visibleCameras(uid)) {
                    JSONObject order = new JSONObject().put("objType", motion ? "switchOn" : "switchOff")
                            .put("cameraId", cam.getId()).put("monitorId", data.optString("monitorId"));
                    if (motion) order.put("turnedOn", true);
                    send(cam.getString("fbToken"), order);
                    count++;
                }
                return new JSONObject().put("cameras", count);
            }
            case "measureMonPing": {
                JSONObject r = jsonForMonitor(data);
                return r.put("sentTs", System.currentTimeMillis());
            }
            case "measureCamPing": {
                DocumentSnapshot cam = camera(data);
                send(cam.getString("fbToken"), data);
                return new JSONObject().put("sentTs", System.currentTimeMillis());
            }
            default:
                throw new FnError("unknown_objType");
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject sharings(JSONObject data, String uid) throws Exception {
        String objType = data.optString("objType");
        String cameraId = data.optString("cameraId", null);
        switch (objType) {
            case "getAllSharings": {
                DocumentSnapshot cam = camera(data);
                if (!uid.equals(cam.getString("userId"))) throw new FnError("permission_denied");
                JSONArray users = new JSONArray();
                for (String shared : cameraUsers(cam)) {
                    if (shared.equals(uid)) continue;
                    DocumentSnapshot user = doc("users", shared);
                    JSONObject item = new JSONObject().put("uid", shared)
                            .put("email", user != null && user.getString("email") != null ? user.getString("email") : "");
                    if (user != null && user.get("displayName") != null) item.put("displayName", user.get("displayName"));
                    if (user != null && user.get("photoURL") != null) item.put("photoURL", user.get("photoURL"));
                    users.put(item);
                }
                JSONArray invitations = new JSONArray();
                for (QueryDocumentSnapshot inv : where("invitations", "cameraId", cameraId)) {
                    Timestamp ts = inv.getTimestamp("timeStamp");
                    invitations.put(new JSONObject().put("id", inv.getId()).put("invitationId", inv.getString("invitationId"))
                            .put("ts", ts == null ? 0 : ts.toDate().getTime()));
                }
                return new JSONObject().put("sharings", users).put("invitations", invitations);
            }
            case "removeSharings": {
                DocumentSnapshot cam = camera(data);
                if (!uid.equals(cam.getString("userId"))) throw new FnError("permission_denied");
                JSONArray userIds = data.optJSONArray("userIds");
                for (int i = 0; userIds != null && i < userIds.length(); i++) unshare(cameraId, userIds.getString(i));
                JSONArray invitationIds = data.optJSONArray("invitationIds");
                for (int i = 0; invitationIds != null && i < invitationIds.length(); i++) {
                    String id = invitationIds.getString(i);
                    db().collection("invitations").document(id).delete();
                    for (QueryDocumentSnapshot inv : where("invitations", "invitationId", id)) inv.getReference().delete();
                }
                return new JSONObject();
            }
            case "ceaseSharings": {
                camera(data);
                unshare(cameraId, uid);
                return new JSONObject();
            }
            case "getMonitorsAppCodes": {
                DocumentSnapshot cam = camera(data);
                JSONArray own = new JSONArray(), shared = new JSONArray();
                String owner = cam.getString("userId");
                for (String user : cameraUsers(cam))
                    for (QueryDocumentSnapshot mon : where("monitors", "userId", user))
                        (user.equals(owner) ? own : shared).put(mon.getLong("appCode") == null ? 0 : mon.getLong("appCode"));
                return new JSONObject().put("own", own).put("shared", shared);
            }
            default:
                throw new FnError("unknown_objType");
        }
    }

    /** Removes a user's access to a camera from the camera, the user and the user's monitors. */
    private static void unshare(String cameraId, String userId) {
        Map<String, Object> del = Collections.singletonMap("sharings." + userId, FieldValue.delete());
        db().collection("cameras").document(cameraId).update(del);
        if (doc("users", userId) != null)
            db().collection("users").document(userId).update("sharings." + cameraId, FieldValue.delete());
        for (QueryDocumentSnapshot mon : where("monitors", "userId", userId))
            mon.getReference().update("sharings." + cameraId, FieldValue.delete());
    }

    private static JSONObject acceptInvitation(JSONObject data, String uid) throws Exception {
        String invitationId = data.optString("invitationId", null);
        List<QueryDocumentSnapshot> found = invitationId == null ? new ArrayList<>() : where("invitations", "invitationId", invitationId);
        if (found.isEmpty()) throw new FnError("invitation_not_found");
        QueryDocumentSnapshot inv = found.get(0);
        if (uid.equals(inv.getString("userId"))) throw new FnError("skipped_own");
        String cameraId = inv.getString("cameraId");
        if (doc("cameras", cameraId) == null) throw new FnError("invitation_not_found");
        db().collection("cameras").document(cameraId).update("sharings." + uid, true);
        Map<String, Object> user = new HashMap<>();
        user.put("sharings", Collections.singletonMap(cameraId, true));
        db().collection("users").document(uid).set(user, SetOptions.merge());
        for (QueryDocumentSnapshot mon : where("monitors", "userId", uid))
            mon.getReference().update("sharings." + cameraId, true);
        inv.getReference().delete();
        return new JSONObject().put("cameraId", cameraId);
    }

    /** Deletes alerts of a camera: RTDB nodes (media and images) and the stored files. */
    private static JSONObject alarmsMassDelete(JSONObject data) throws Exception {
        DocumentSnapshot cam = camera(data);
        String owner = cam.getString("userId");
        String cameraId = cam.getId();
        DatabaseReference alarms = FirebaseDatabase.getInstance().getReference("alarms").child(owner).child(cameraId);
        List<String> stamps = new ArrayList<>();
        for (String key : new String[]{"timeStamps", "videoTimeStamps"}) {
            JSONArray a = data.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++) stamps.add(a.getString(i));
        }
        Map<String, Object> removals = new LinkedHashMap<>();
        for (String ts : stamps) {
            if (ts.length() < 15) continue;
            String day = ts.substring(0, 8), time = ts.substring(9, 15);
            removals.put("media/" + day + "/" + time, null);
            removals.put("images/" + day + "/" + time, null);
        }
        List<String> days = new ArrayList<>();
        JSONArray whole = data.optJSONArray("wholeDays");
        for (int i = 0; whole != null && i < whole.length(); i++) {
            days.add(whole.getString(i));
            removals.put("media/" + whole.getString(i), null);
            removals.put("images/" + whole.getString(i), null);
        }
        if (!removals.isEmpty()) alarms.updateChildren(removals);
        int files = 0;
        StorageReference dir = FirebaseStorage.getInstance().getReference().child(owner).child(cameraId);
        ListResult list = dir.listAll().getResult();
        for (StorageReference item : list.getItems()) {
            boolean match = false;
            for (String ts : stamps) match |= item.getName().contains(ts);
            for (String day : days) match |= item.getName().contains(day);
            if (match) {
                item.delete();
                files++;
            }
        }
        // the camera deletes its own copies: image time stamps, video time stamps ("tsVideos"), whole days
        JSONObject order = new JSONObject().put("objType", "deleteAlarms").put("cameraId", cameraId)
                .put("monitorId", data.optString("monitorId"));
        if (data.has("timeStamps")) order.put("timeStamps", data.getJSONArray("timeStamps"));
        if (data.has("videoTimeStamps")) order.put("tsVideos", data.getJSONArray("videoTimeStamps"));
        if (whole != null) order.put("wholeDays", whole);
        send(cam.getString("fbToken"), order);
        return new JSONObject().put("deletedFiles", files);
    }

    /** Verifies an in-app purchase (the billing stand-in grants one only on a test's call). */
    private static JSONObject purchases(JSONObject data, String uid) throws Exception {
        if (!"verifyInAppPurchase".equals(data.optString("objType"))) throw new FnError("unknown_objType");
        // the store verifies the token (Play Developer API)
        if (!com.android.billingclient.api.PlayStoreHost.isIssuedPurchase(data.optString("skuId"), data.optString("purchaseToken")))
            throw new FnError("invalid_purchase");
        long newTime = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        Map<String, Object> item = new HashMap<>();
        item.put("newTime", new Timestamp(new java.util.Date(newTime)));
        item.put("skuId", data.optString("skuId"));
        item.put("purchaseToken", data.optString("purchaseToken"));
        db().collection("purchases").document(uid).set(Collections.singletonMap("noads1y01", item), SetOptions.merge());
        return new JSONObject().put("result", "ok").put("newTime", newTime);
    }
}
