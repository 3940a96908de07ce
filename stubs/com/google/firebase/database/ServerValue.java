// Stand-in for com.google.firebase.database.ServerValue (firebase-database is not served here).
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for com.google.firebase.database.ServerValue: placeholders resolved by the in-process store. */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    public static Object increment(long delta) { return inc(delta); }

    public static Object increment(double delta) { return inc(delta); }

    private static Object inc(Number delta) {
        Map<String, Object> op = new HashMap<>();
        op.put("increment", delta);
        return Collections.singletonMap(".sv", op);
    }
}
