// Stand-in for FirebaseUI Auth's sign-in screen: signs the user in through the Firebase Auth
// stand-in (e-mail account, made on first use) and returns the IdpResponse that FirebaseUI
// returns. The e-mail is the "email" extra, else the stand-in's default account.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String DEFAULT_EMAIL = "user@example.com";
    private static final String PASSWORD = "stand-in";

    /**
     * Shows no screen and ignores providers, logo, theme and URLs; FirebaseUI lets the user
     * choose.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().hasExtra(EXTRA_EMAIL) ? getIntent().getStringExtra(EXTRA_EMAIL) : DEFAULT_EMAIL;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithEmailAndPassword(email, PASSWORD)
                .continueWithTask(task -> task.isSuccessful() ? task : auth.createUserWithEmailAndPassword(email, PASSWORD))
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        AuthResult result = task.getResult();
                        boolean newUser = result.getAdditionalUserInfo() != null && result.getAdditionalUserInfo().isNewUser();
                        setResult(RESULT_OK, new IdpResponse("password", email, newUser).toIntent());
                    } else {
                        setResult(RESULT_CANCELED, new IdpResponse("password", email, false).toIntent());
                    }
                    finish();
                });
    }
}
