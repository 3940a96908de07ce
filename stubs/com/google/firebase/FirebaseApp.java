// Stand-in for com.google.firebase.FirebaseApp (firebase-common is served, but it would have to run
// beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for com.google.firebase.FirebaseApp: one default app per process. */
public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final String name;

    private FirebaseApp(Context context, String name) {
        this.applicationContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp(context, DEFAULT_APP_NAME);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        // Creates the default app when there is none; the real getInstance throws
        // IllegalStateException.
        if (defaultApp == null) defaultApp = new FirebaseApp(currentApplication(), DEFAULT_APP_NAME);
        return defaultApp;
    }

    /** The process's Application (the real SDK is initialised by its content provider at start). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static synchronized FirebaseApp getInstance(String name) {
        // The name is ignored: always the default app.
        return getInstance();
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (defaultApp != null) apps.add(defaultApp);
        return apps;
    }

    public Context getApplicationContext() { return applicationContext; }

    /** Stand-in only: forgets the default app (a new Application starts with each run). */
    public static synchronized void resetStandIn() { defaultApp = null; }

    public String getName() { return name; }

    public void delete() {
        synchronized (FirebaseApp.class) {
            if (defaultApp == this) defaultApp = null;
        }
    }
}
