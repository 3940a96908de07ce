// Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not
 * served): speaks the callable protocol (POST {"data": ...}, answer {"result": ...} or
 * {"error": {...}}, id token as bearer) over HTTP to the host set by useEmulator.
 */
public class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> instances = new HashMap<>();
    private static final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "functions-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final String region;
    private String origin; // "http://host:port" once useEmulator was called

    private FirebaseFunctions(String region) { this.region = region; }

    public static FirebaseFunctions getInstance() { return getInstance("us-central1"); }

    public static synchronized FirebaseFunctions getInstance(String regionOrCustomDomain) {
        return instances.computeIfAbsent(regionOrCustomDomain, FirebaseFunctions::new);
    }

    /**
     * The app is ignored, so every FirebaseApp shares the same per-region instance, unlike
     * Firestore Functions, which keeps instances per app.
     */
    public static FirebaseFunctions getInstance(FirebaseApp app) { return getInstance(); }

    public static FirebaseFunctions getInstance(FirebaseApp app, String region) { return getInstance(region); }

    public void useEmulator(String host, int port) { origin = "http://" + host + ":" + port; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(this, name, null); }

    /**
     * The options are ignored here, so a callable made with options behaves as one made without
     * them.
     */
    public HttpsCallableReference getHttpsCallable(String name, HttpsCallableOptions options) { return getHttpsCallable(name); }

    public HttpsCallableReference getHttpsCallableFromUrl(URL url) { return new HttpsCallableReference(this, null, url); }

    URL urlFor(String name) {
        try {
            if (origin != null) return new URL(origin + "/stand-in/" + region + "/" + name);
            // the app's setting of its functions host, when useEmulator was not called on this instance
            String host = System.getProperty("securitycamera.functions.url");
            if (host != null && !host.isEmpty())
                return new URL(host.replaceAll("/+$", "") + "/stand-in/" + region + "/" + name);
            return new URL("https://" + region + "-stand-in.cloudfunctions.net/" + name);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    Task<HttpsCallableResult> call(URL url, Object data, long timeoutMillis) {
        String idToken = null;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Task<com.google.firebase.auth.GetTokenResult> t = user.getIdToken(false);
            // Only a token already available from the task is used, as the task is not awaited;
            // Firebase's client waits for the ID token and also sends App Check and instance ID
            // headers, which this stub never sends.
            if (t.isSuccessful()) idToken = t.getResult().getToken();
        }
        final String token = idToken;
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("data", data == null ? JSONObject.NULL : encode(data));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout((int) timeoutMillis);
                c.setReadTimeout((int) timeoutMillis);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = in == null ? "" : readAll(in);
                JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status != 200 || answer.has("error")) {
                    FirebaseFunctionsException.Code code = FirebaseFunctionsException.Code.fromHttpStatus(status);
                    String message = code.name();
                    Object details = null;
                    JSONObject err = answer.optJSONObject("error");
                    if (err != null) {
                        try {
                            code = FirebaseFunctionsException.Code.valueOf(err.optString("status", code.name()));
                        } catch (IllegalArgumentException ignored) {
                            code = FirebaseFunctionsException.Code.INTERNAL;
                        }
                        message = err.optString("message", message);
                        details = err.has("details") ? decode(err.get("details")) : null;
                    }
                    source.setException(new FirebaseFunctionsException(message, code, details));
                    return;
                }
                if (!answer.has("result") && !answer.has("data")) {
                    source.setException(new FirebaseFunctionsException("Response is missing data field.", FirebaseFunctionsException.Code.INTERNAL, null));
                    return;
                }
                source.setResult(new HttpsCallableResult(decode(answer.has("result") ? answer.get("result") : answer.get("data"))));
            } catch (java.net.SocketTimeoutException e) {
                source.setException(new FirebaseFunctionsException("DEADLINE_EXCEEDED", FirebaseFunctionsException.Code.DEADLINE_EXCEEDED, null, e));
            } catch (java.io.IOException e) {
                source.setException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null, e));
            } catch (Exception e) {
                source.setException(new FirebaseFunctionsException("Response is not valid JSON object.", FirebaseFunctionsException.Code.INTERNAL, null, e));
            }
        });
        return source.getTask();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Object encode(Object v) throws org.json.JSONException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof JSONObject || v instanceof JSONArray) return v;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), encode(e.getValue()));
            return o;
        }
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            for (Object x : (Iterable<?>) v) a.put(encode(x));
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : (Object[]) v) a.put(encode(x));
            return a;
        }
        // Values other than maps, lists and arrays go to JSONObject unchanged; the Firebase
        // serializer instead wraps a long as a typed Int64Value object and rejects unsupported
        // types.
        return v;
    }

    static Object decode(Object v) throws org.json.JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, decode(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(decode(a.get(i)));
            return l;
        }
        // Typed wrapper objects are not unwrapped here, so a long sent as a typed Int64Value
        // object comes back as a map rather than a Long, unlike the Firebase client.
        return v;
    }
}
