// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth needs firebase-auth, which
// is not served here, and Google sign-in, which needs Play services and Google's servers): builds
// the sign-in intent for the stand-in KickoffActivity and signs out through the Firebase Auth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Only signs out of Firebase Auth and returns an already finished task; FirebaseUI's signOut
     * also signs out of the identity providers and finishes later.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** Deletes the signed-in user and signs out, as FirebaseUI's AuthUI.delete does. */
    public Task<Void> delete(Context context) {
        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new IllegalStateException("No currently signed in user."));
        }
        return user.delete().continueWithTask(task -> {
            FirebaseAuth.getInstance().signOut();
            return task;
        });
    }

    public static final class IdpConfig {
        private final String providerId;
        private final Bundle params;

        private IdpConfig(String providerId, Bundle params) {
            this.providerId = providerId;
            this.params = params;
        }

        public String getProviderId() {
            return providerId;
        }

        public Bundle getParams() {
            return params;
        }

        public static class Builder {
            private final String providerId;
            final Bundle params = new Bundle();

            Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId, params);
            }
        }

        public static final class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super("google.com");
            }

            public GoogleBuilder setSignInOptions(GoogleSignInOptions options) {
                params.putParcelable("extra_google_sign_in_options", options);
                return this;
            }
        }

        public static final class EmailBuilder extends Builder {
            public EmailBuilder() {
                super("password");
            }
        }

        public static final class FacebookBuilder extends Builder {
            /**
             * Needs no Facebook SDK here; FirebaseUI's FacebookBuilder throws when the Facebook
             * SDK is missing.
             */
            public FacebookBuilder() {
                super("facebook.com");
            }
        }
    }

    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int logo;
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                for (IdpConfig known : providers) {
                    if (known.providerId.equals(config.providerId)) {
                        throw new IllegalArgumentException("Each provider can only be set once. " + config.providerId + " was set twice.");
                    }
                }
                providers.add(config);
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.providerId);
            }
            if (ids.isEmpty()) {
                ids.add("password");
            }
            Intent intent = new Intent();
            intent.setClassName(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class.getName());
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, ids);
            intent.putExtra("logo", logo).putExtra("theme", theme)
                    .putExtra("tosUrl", tosUrl).putExtra("privacyPolicyUrl", privacyPolicyUrl);
            return intent;
        }
    }
}
