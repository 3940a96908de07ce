// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links is not served here).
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
