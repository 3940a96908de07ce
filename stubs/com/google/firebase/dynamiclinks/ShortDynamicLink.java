// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links is not served here).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** Stand-in for ShortDynamicLink: the link built by DynamicLink.Builder.buildShortDynamicLink(). */
public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
