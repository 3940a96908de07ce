// Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions is not served here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/** Stand-in for com.google.firebase.functions.HttpsCallableReference. */
public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;
    private final URL url;
    private long timeoutMillis = 70_000;

    HttpsCallableReference(FirebaseFunctions functions, String name, URL url) {
        this.functions = functions;
        this.name = name;
        this.url = url;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return functions.call(name != null ? functions.urlFor(name) : url, data, timeoutMillis);
    }

    public Task<HttpsCallableResult> call() { return call(null); }

    public void setTimeout(long timeout, TimeUnit units) { timeoutMillis = units.toMillis(timeout); }

    public long getTimeout() { return timeoutMillis; }

    public HttpsCallableReference withTimeout(long timeout, TimeUnit units) {
        HttpsCallableReference r = new HttpsCallableReference(functions, name, url);
        r.setTimeout(timeout, units);
        return r;
    }
}
