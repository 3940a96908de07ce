// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links is served
// (e.g. 18.0.0), but it needs the Dynamic Links server, which is not on these machines, and would
// have to run beside the in-process backend that stands in for the Firebase SDKs not served here:
// auth, firestore, database, storage, config, functions).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** Stand-in for ShortDynamicLink: the link built by DynamicLink.Builder.buildShortDynamicLink(). */
public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
