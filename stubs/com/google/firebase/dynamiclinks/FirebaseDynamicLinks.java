// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links is
// served (e.g. 18.0.0), but it needs the Dynamic Links server, which is not on these machines, and
// would have to run beside the in-process backend that stands in for the Firebase SDKs not served
// here: auth, firestore, database, storage, config, functions).
package com.google.firebase.dynamiclinks;

/**
 * Stand-in for FirebaseDynamicLinks: builds links locally; nothing is sent to a link service.
 * Only the members the app calls.
 */
public abstract class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks() {
    };

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
