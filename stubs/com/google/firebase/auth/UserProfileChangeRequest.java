// Stand-in for com.google.firebase.auth.UserProfileChangeRequest (firebase-auth is not served here).
package com.google.firebase.auth;

import android.net.Uri;

/** Stand-in for com.google.firebase.auth.UserProfileChangeRequest. */
public class UserProfileChangeRequest {
    final String displayName;
    final Uri photoUri;
    final boolean setName, setPhoto;

    private UserProfileChangeRequest(Builder b) {
        displayName = b.displayName;
        photoUri = b.photoUri;
        setName = b.setName;
        setPhoto = b.setPhoto;
    }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUri() { return photoUri; }

    public static class Builder {
        private String displayName;
        private Uri photoUri;
        private boolean setName, setPhoto;

        public Builder setDisplayName(String displayName) { this.displayName = displayName; setName = true; return this; }

        public Builder setPhotoUri(Uri photoUri) { this.photoUri = photoUri; setPhoto = true; return this; }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}
