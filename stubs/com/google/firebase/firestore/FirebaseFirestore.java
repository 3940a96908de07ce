// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served):
 * all instances share the one in-process store of the run, so camera-side and monitor-side code
 * see the same documents.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final FirebaseApp app;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore(FirebaseApp app) { this.app = app; }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore(FirebaseApp.getInstance());
        return instance;
    }

    /**
     * The app argument is ignored and the one shared instance is returned. The library keeps a
     * separate instance for each app.
     */
    public static FirebaseFirestore getInstance(FirebaseApp app) { return getInstance(); }

    /** Stand-in only (tests and launcher): forgets all documents and listeners. */
    public static void resetStandIn() { FirestoreStore.reset(); }

    public FirebaseApp getApp() { return app; }

    public FirebaseFirestoreSettings getFirestoreSettings() { return settings; }

    /**
     * Here settings can be replaced at any time and are never used. The library throws
     * IllegalStateException once the instance has started.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) { this.settings = settings; }

    public CollectionReference collection(String collectionPath) {
        String p = trim(collectionPath);
        if (p.isEmpty() || p.split("/").length % 2 != 1)
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + collectionPath + " has " + p.split("/").length);
        return new CollectionReference(this, p);
    }

    public DocumentReference document(String documentPath) {
        String p = trim(documentPath);
        if (p.isEmpty() || p.split("/").length % 2 != 0)
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + documentPath + " has " + p.split("/").length);
        return new DocumentReference(this, p);
    }

    public WriteBatch batch() { return new WriteBatch(this); }

    static String trim(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static Task<Void> commit(List<FirestoreStore.Op> ops) {
        try {
            FirestoreStore.commit(ops);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    static List<FirestoreStore.Op> one(FirestoreStore.Op op) {
        List<FirestoreStore.Op> l = new ArrayList<>();
        l.add(op);
        return l;
    }
}
