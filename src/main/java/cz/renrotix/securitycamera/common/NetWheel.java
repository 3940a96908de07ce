/*
 * Sends requests to cloud functions in two ways, Firebase callables through FirebaseFunctions and
 * signed HTTP POSTs through OkHttp, and hands each caller a Task<JSONObject> that it completes
 * itself through a TaskCompletionSource. Every failure reaches that task as a NetWheelException
 * whose code separates four cases: a missing sign-in, a bad server reply, a transport failure and
 * a local preparation failure. A single instance, obtained through getInstance, holds the
 * application context, the configured FirebaseFunctions and a counter that numbers requests in the
 * debug log and the comm log file. A system property can redirect both kinds of request to another
 * host, and HTTP requests carry a SHA-256 signature built from the function name and the current
 * time.
 */
package cz.renrotix.securitycamera.common;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import android.net.Uri;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.Log2;
import unnamed.CommLogFile;
import unnamed.DeviceInfo;
import unnamed.StringResources;
import unnamed.StringUtils;

@SuppressWarnings("rawtypes")
public class NetWheel {

    /**
     * Error codes carried by NetWheelException: 1000 to 1003 for a missing sign-in or a bad server
     * reply, 2000 when the transport itself fails, and 3000 when the request cannot be prepared
     * locally.
     */
    public static final int ERROR_USER_NOT_LOGGED_IN = 1000;
    public static final int ERROR_SERVER_RESPONSE_ERROR = 1001;
    public static final int ERROR_SERVER_RESPONSE_UNKNOWN = 1002;
    public static final int ERROR_SERVER_RESPONSE_UNREADABLE = 1003;
    public static final int ERROR_NETWORK_ERROR = 2000;
    public static final int ERROR_OTHER_ERROR = 3000;

    /**
     * The default for sendToCallable; the callable timeout becomes this plus ten seconds unless
     * the caller asks for another value.
     */
    private static final int FIREBASE_CALLABLE_TIMEOUT = 60; // seconds
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static NetWheel instance;

    // Another Cloud Functions host (e.g. one on this machine): when this system property is set,
    // callables (useEmulator) and HTTP requests go to its address instead of the app's own.
    public static final String FUNCTIONS_URL_PROPERTY = "securitycamera.functions.url";

    /**
     * Configured once in the constructor, so the host redirect there applies to every callable
     * sent through this instance.
     */
    private final FirebaseFunctions mFunctions;
    private final Context context;
    /**
     * Shared by both request methods; each request takes the next value so that its CALL_OUT and
     * CALL_RES log lines can be paired.
     */
    private final AtomicLong requestCounter;

    private NetWheel(final Context context) {
        Log2.rootTree.d("Creating NetWheel class");
        // The singleton keeps the application context rather than the caller's context, so it does
        // not hold an Activity alive.
        this.context = context.getApplicationContext();
        requestCounter = new AtomicLong(0);
        mFunctions = FirebaseFunctions.getInstance();
        // For callables the property is read only here, so setting it after the first getInstance
        // does not redirect them, while functionsBaseUrl reads it again on every HTTP request.
        String url = System.getProperty(FUNCTIONS_URL_PROPERTY);
        if (url != null && !url.isEmpty()) {
            Uri functionsHost = Uri.parse(url);
            // Uri.getPort returns -1 when the URL has no port, so the port is then chosen from the
            // scheme: 443 for https and 80 for anything else.
            mFunctions.useEmulator(functionsHost.getHost(), functionsHost.getPort() > 0 ? functionsHost.getPort()
                    : "https".equals(functionsHost.getScheme()) ? 443 : 80);
        }
    }

    /**
     * Returns the property value with a trailing slash ensured, so appending a function name
     * yields base plus name; without the property it falls back to the built-in host.
     */
    static String functionsBaseUrl() {
        String url = System.getProperty(FUNCTIONS_URL_PROPERTY);
        if (url == null || url.isEmpty())
            return "https://cloud-functions.example/";
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The unsynchronized test skips the lock once the instance exists, and the second test inside
     * the lock keeps two threads that both saw null from building two instances. A context passed
     * on any later call is ignored.
     */
    public static NetWheel getInstance(final Context context) {
        if (instance == null)
            synchronized (NetWheel.class) {
                if (instance == null)
                    instance = new NetWheel(context);
            }
        return instance;
    }

    // Generate signature of web service call
    private String createHash(final String functionName, final long ts) {
        try {
            String sec = xorDecipher("", context.getString(StringResources.app_name));
            // Interleaves the function name, the deciphered value and the decimal seconds, so the
            // digest changes whenever either the name or the timestamp changes.
            String str1 = mixStrings(functionName, sec, String.valueOf(ts));
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(str1.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xFF turns the signed byte into 0 to 255 before hex conversion, so -1
                // becomes "ff"; values below 16 give one digit and get a leading zero, so 5
                // becomes "05", and the result is always 64 lowercase hex characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1)
                    sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes one character from each string per position, cycling shorter strings through the
     * modulo, for as many positions as the longest string has; for example "ab", "X" and "123"
     * give "aX1bX2aX3". An empty b is skipped, but an empty a or c throws ArithmeticException
     * whenever another string is non-empty.
     */
    private static String mixStrings(final String a, final String b, final String c) {
        int posTo = Math.max(Math.max(a.length(), b.length()), c.length());
        StringBuilder result = new StringBuilder(posTo * 3);
        for (int i = 0; i < posTo; i++) {
            result.append(a.charAt(i % a.length()));
            if (!b.isEmpty()) result.append(b.charAt(i % b.length())); // the secret of this copy is empty
            result.append(c.charAt(i % c.length()));
        }
        return result.toString();
    }

    /**
     * XORs the UTF-8 bytes of message with the key bytes repeated cyclically and Base64-encodes
     * the result without line breaks; xorDecipher with the same key reverses it. The key must be
     * non-empty whenever the message is, because its length is used as a modulus.
     */
    @SuppressWarnings("SameParameterValue")
    public static String xorCipher(final String message, final String key) {
        byte[] dataBytes = message.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++)
            result[i] = (byte) (dataBytes[i] ^ keyBytes[i % keyBytes.length]);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Reverses xorCipher: it Base64-decodes, XORs with the cycled key and reads the bytes back as
     * UTF-8.
     */
    private static String xorDecipher(final String message, final String key) {
        byte[] dataBytes = Base64.decode(message, Base64.NO_WRAP);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++)
            result[i] = (byte) (dataBytes[i] ^ keyBytes[i % keyBytes.length]);
        return new String(result, StandardCharsets.UTF_8);
    }

    // Calls a Firebase callable with given name and parameters
    // Returns JSON response of the call (if it was successful) or an exception
    public Task<JSONObject> sendToCallable(final String name, final JSONObject parameters, final int timeout) {
        // The returned task is completed exactly once, either just below for a signed-out user or
        // by one of the two listeners.
        TaskCompletionSource<JSONObject> taskSource = new TaskCompletionSource<>();
        // Check if we are logged in as Firebase user
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Checked before anything is built, so a signed-out call never reaches the network and
        // never takes a request number.
        if (auth.getCurrentUser() == null) {
            Log2.rootTree.e("User is not logged in, cannot call callable");
            taskSource.setException(new NetWheelException("User is not logged in, cannot continue", ERROR_USER_NOT_LOGGED_IN));
            return taskSource.getTask();
        }
        // Do the request
        FirebaseFunctions mFunctions = this.mFunctions;

        // Call options with timeout
        HttpsCallableReference callable = mFunctions.getHttpsCallable(name);
        // With the default of 60 this leaves 70 seconds; a caller value of 30 replaces it with 30
        // below, while 0 or a negative value keeps 70.
        callable.setTimeout(FIREBASE_CALLABLE_TIMEOUT + 10, TimeUnit.SECONDS); // Default timeout with a margin

        // If timeout is set and differs from the default timeout,
        // then change timeout in options to user defined value
        if (timeout > 0 && timeout != FIREBASE_CALLABLE_TIMEOUT)
            callable.setTimeout(timeout, TimeUnit.SECONDS);

        // First, call the callable
        long thisRequest = requestCounter.incrementAndGet();
        String logCall = "Callable (" + thisRequest + "" + name + ": " + parameters;
        Log2.rootTree.d("%1$s, thread: %2$d", logCall, StringUtils.currentThreadId());
        CommLogFile.getInstance(context).write("CALL_OUT", logCall);

        // Build the call task with the options above
        Task<HttpsCallableResult> rawTask = callable.call(parameters);

        // These listeners are registered without an executor, so they run on the main thread; a
        // successful transport still has to pass the server's own result field before the task
        // succeeds.
        rawTask.addOnSuccessListener(result -> {
            String logReply;
            // Get result and convert it - first to HashMap and then to JSONObject
            HashMap response = (HashMap) result.getData();
            // A missing result entry is null and falls through to the unknown-response branch.
            Object callableResult = response.get("result");
            // If it contains good response
            if ("".equals(callableResult)) {
                // An empty-string result counts as success; any exception in this block, including
                // a tssec entry that is null or not a Number, fails the task as
                // ERROR_SERVER_RESPONSE_UNREADABLE.
                try {
                    // If some timestamp has been set, set server timestamp
                    // Provide it back to DeviceInfo to get server time
                    if (response.containsKey("tssec")) {
                        //noinspection ConstantConditions
                        long tssec = ((Number) response.get("tssec")).longValue();
                        // Passed to DeviceInfo before setResult, so work that continues from the
                        // returned task runs after this call.
                        DeviceInfo.setServerTimestamp(tssec);
                    }
                    // The whole reply map, including the result and tssec entries, is handed to
                    // the caller as a JSONObject rebuilt from its own JSON text.
                    String rawJson = new JSONObject(response).toString();
                    JSONObject json = new JSONObject(rawJson);
                    logReply = "Callable (" + thisRequest + "" + json;
                    Log2.rootTree.d(logReply);
                    taskSource.setResult(json);
                } catch (Exception e) {
                    logReply = "Callable (" + thisRequest + ") error: Cannot parse result of callable";
                    Log2.rootTree.e(logReply);
                    taskSource.setException(new NetWheelException("Cannot parse result of callable", ERROR_SERVER_RESPONSE_UNREADABLE));
                }
            } else if ("error".equals(callableResult)) {
                // Server returned correct error
                // Try to retrieve error
                String errorMessage;
                // A reply without error_code yields the literal message "null"; the server's code
                // travels only as the exception message, and getErrorCode returns
                // ERROR_SERVER_RESPONSE_ERROR.
                if (response.containsKey("error_code"))
                    errorMessage = (String) response.get("error_code");
                else
                    errorMessage = "null";
                logReply = "Callable (" + thisRequest + ") server response error: " + errorMessage;
                Log2.rootTree.e(logReply);
                taskSource.setException(new NetWheelException(errorMessage, ERROR_SERVER_RESPONSE_ERROR));
            } else {
                // Server returned incorrect answer
                logReply = "Callable (" + thisRequest + ") server response error: Wrong response from server";
                Log2.rootTree.e(logReply);
                taskSource.setException(new NetWheelException("Unknown response from server", ERROR_SERVER_RESPONSE_UNKNOWN));
            }
            CommLogFile.getInstance(context).write("CALL_RES", logReply);
        }).addOnFailureListener(exception -> {
            // Error occurred while sending to callable (most likely network error)
            String logReply = "Callable (" + thisRequest + ") network error: " + exception.getMessage();
            // Every failure of the callable task, whatever its cause, is reported as
            // ERROR_NETWORK_ERROR with the original message.
            Log2.rootTree.e("%1$s, thread: %2$d", logReply, StringUtils.currentThreadId());
            CommLogFile.getInstance(context).write("CALL_RES", logReply);
            taskSource.setException(new NetWheelException(exception.getMessage(), ERROR_NETWORK_ERROR));
        });

        // Return task source
        return taskSource.getTask();
    }

    // Creates an HTTP POST request with given name and parameters
    // Returns JSON response of the call (if it was successful) or an exception
    @SuppressWarnings("all")
    public Task<JSONObject> sendToHttpRequest(final String name, final JSONObject parameters) {
        String baseUrl = functionsBaseUrl();
        String requestUrl = StringUtils.concat(baseUrl, name);
        TaskCompletionSource<JSONObject> source = new TaskCompletionSource<>();
        // A new client for each request; enqueue below runs the call asynchronously, and its
        // callbacks run on OkHttp background threads.
        OkHttpClient client = new OkHttpClient();

        // Prepare data to be sent to server
        final String apiLevel = String.valueOf(Build.VERSION.SDK_INT);
        // Whole seconds; the same value goes into the signature and into the X-Timestamp header.
        final long timestamp = System.currentTimeMillis() / 1000;
        String signature = createHash(name, timestamp);
        if (signature == null) {
            Log2.rootTree.e("%1$s, thread: %2$d", "Error creating hash", StringUtils.currentThreadId());
            source.setException(new NetWheelException("Error creating hash", ERROR_OTHER_ERROR));
            return source.getTask();
        }
        // Null parameters send an empty JSON object, which is what the one-argument overload
        // relies on.
        JSONObject body = parameters == null ? new JSONObject() : parameters;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());

        // Build the request
        Request.Builder builder = new Request.Builder();
        builder.url(requestUrl);
        builder.addHeader("X-Android-API-Level", apiLevel);
        builder.addHeader("X-Signature", signature);
        builder.addHeader("X-Timestamp", String.valueOf(timestamp));
        builder.addHeader("Content-Type", "application/json");
        builder.method("POST", requestBody);
        Request request = builder.build();

        // Do the request
        final long thisRequest = requestCounter.incrementAndGet();
        String logCall = "HttpRequest (" + thisRequest + "" + name + ": " + body;
        Log2.rootTree.d("%1$s, thread: %2$d", logCall, StringUtils.currentThreadId());
        CommLogFile.getInstance(context).write("CALL_OUT", logCall);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException error) {
                // Connection failures, timeouts and cancellations arrive here as IOException and
                // map to ERROR_NETWORK_ERROR.
                String logReply = "HttpRequest (" + thisRequest + ") network error: " + error.getMessage();
                Log2.rootTree.e("%1$s, thread: %2$d", logReply, StringUtils.currentThreadId());
                CommLogFile.getInstance(context).write("CALL_RES", logReply);
                source.setException(new NetWheelException(error.getMessage(), ERROR_NETWORK_ERROR));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                ResponseBody responseBody = response.body();
                String logReply;
                // Only 2xx statuses count as success; any other status is treated as a server
                // error even when its body is valid JSON.
                if (response.code() >= 200 && response.code() < 300) {
                    // Server responded with successful response code
                    if (responseBody == null) {
                        logReply = "HttpRequest (" + thisRequest + ") ok, empty response";
                        Log2.rootTree.d(logReply);
                        // A missing body on success yields an empty JSONObject rather than a
                        // failure.
                        source.setResult(new JSONObject());
                    } else {
                        try {
                            // string() reads the whole body; text that is not a JSON object, an
                            // empty body included, ends as ERROR_SERVER_RESPONSE_UNREADABLE.
                            JSONObject json = new JSONObject(responseBody.string());
                            logReply = "HttpRequest (" + thisRequest + "" + json;
                            Log2.rootTree.d(logReply);
                            source.setResult(json);
                        } catch (Exception e) {
                            logReply = "HttpRequest (" + thisRequest + ") error: Cannot parse result of HttpRequest";
                            Log2.rootTree.e(logReply);
                            source.setException(new NetWheelException("Cannot parse result of HttpRequest", ERROR_SERVER_RESPONSE_UNREADABLE));
                        }
                    }
                } else {
                    // Server responded with error
                    if (responseBody == null) {
                        logReply = "HttpRequest (" + thisRequest + ") failed with empty response";
                        Log2.rootTree.d(logReply);
                        // An error status with no body is reported as unreadable rather than as a
                        // server error.
                        source.setException(new NetWheelException("Cannot parse result of HttpRequest", ERROR_SERVER_RESPONSE_UNREADABLE));
                    } else {
                        try {
                            JSONObject json = new JSONObject(responseBody.string());
                            logReply = "HttpRequest (" + thisRequest + ") failed: " + json;
                            Log2.rootTree.d(logReply);
                            // The parsed error body is embedded in the exception message, so
                            // callers receive the server's details only as text.
                            source.setException(new NetWheelException("Server response error: " + json, ERROR_SERVER_RESPONSE_ERROR));
                        } catch (Exception e) {
                            logReply = "HttpRequest (" + thisRequest + ") error: Cannot parse error result of HttpRequest";
                            Log2.rootTree.e(logReply);
                            source.setException(new NetWheelException("Server response unreadable error", ERROR_SERVER_RESPONSE_UNREADABLE));
                        }
                    }
                }
                // Runs after every branch above, so each response writes exactly one CALL_RES
                // line.
                CommLogFile.getInstance(context).write("CALL_RES", logReply);
            }
        });

        // Return task source
        return source.getTask();
    }

    // Default timeout call for Firebase callable service
    public Task<JSONObject> sendToCallable(final String name, final JSONObject parameters) {
        // Passing the default leaves the 70-second callable timeout in place, because
        // sendToCallable overrides the timeout only for other values.
        return sendToCallable(name, parameters, FIREBASE_CALLABLE_TIMEOUT);
    }

    // Default POST request without parameters
    public Task<JSONObject> sendToHttpRequest(final String name) {
        return sendToHttpRequest(name, null);
    }

    /**
     * NetWheel's exception
     */
    public static class NetWheelException extends Exception {

        /**
         * One of the ERROR_ constants, read through getErrorCode to tell the kinds of failure
         * apart, while the message holds the detail.
         */
        private final int errorCode;

        public NetWheelException(String errorMessage, int errorCode) {
            super(errorMessage);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
