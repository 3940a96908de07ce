// Stand-in for com.google.firebase.database.OnDisconnect (firebase-database is not served here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/** Stand-in for com.google.firebase.database.OnDisconnect: the in-process client never disconnects, so nothing is queued. */
public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) { this.ref = ref; }

    /**
     * Discarded; Firebase writes it at disconnect.
     */
    public Task<Void> setValue(Object value) { return Tasks.forResult(null); }

    public Task<Void> updateChildren(Map<String, Object> update) { return Tasks.forResult(null); }

    public Task<Void> removeValue() { return Tasks.forResult(null); }

    public Task<Void> cancel() { return Tasks.forResult(null); }
}
