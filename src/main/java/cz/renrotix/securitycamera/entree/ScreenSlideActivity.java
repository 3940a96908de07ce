/*
 * Runs a five-page swipeable introduction. Its finish button needs the device to be online and
 * Google Play services to be usable, and then leads through an optional login info screen and a
 * FirebaseUI sign-in to a registration job enqueued on WorkManager. The job's UUID is kept in a
 * field and saved in the instance state, so a recreated activity attaches its observer again. That
 * observer switches the bottom bar between the page buttons and a progress bar. When the job
 * succeeds, the mode stored in the app settings picks the camera, monitor or decide screen, each
 * started as a new task. A country lookup made at creation is kept as JSON, used to stop new users
 * from flagged countries, and passed to the registration job.
 */
package cz.renrotix.securitycamera.entree;

import unnamed.StringResources;
import unnamed.ViewIds;
import unnamed.ResourceIds3;
import cz.renrotix.securitycamera.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.firebase.ui.auth.util.data.ProviderAvailability;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.camera.CameraService;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.common.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.ConsentUtils;
import unnamed.DeviceInfo;
import unnamed.DrawableIds;
import unnamed.IntroPageFragment;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.Log2;
import unnamed.PageChangeListener;
import unnamed.PreferencesProvider;
import unnamed.CrashReporter;

/**
 * Shows an introductory swipe screen and starts the registration.
 */
public class ScreenSlideActivity extends LocalizedActivity {


    /**
     * Number of intro pages. It sizes the dot array, bounds the next and previous buttons, and
     * marks the last page (index 4), where the finish button shows its finish label instead of
     * skip.
     */
    private static final int NUM_PAGES = 5;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. INITIAL_VALIDATION
     * also names the request that getUserCountry sends.
     */
    private static final String REGISTRATION_UUID = "registrationUUID";
    private static final String USER_LOGIN_ATTEMPTS = "userLoginAttempts";
    private static final String INITIAL_VALIDATION = "initialValidation";
    private static final String RESUME_INDICATORS_VISIBLE = "RESUME_INDICATORS_VISIBLE";
    private static final String RESUME_PROGRESS = "RESUME_PROGRESS";

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * Calls updateButtons on each page selection. It is attached only while the page buttons are
     * shown, and pageChangeListenerAdded tracks this so it is never added twice or removed when
     * absent.
     */
    private PageChangeListener mOnPageChangeListener;
    private boolean pageChangeListenerAdded;

    private ImageButton btnNext;
    private ImageButton btnPrev;
    private Button btnFinish;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout pagerIndicator;
    private ImageView[] dots;
    /**
     * Opens the login info screen, whose result goes to onLoginInfoResult. It is registered in
     * onCreate because launchers must be registered before the activity is started.
     */
    private ActivityResultLauncher<Intent> resultLoginInfo;
    /**
     * Opens the FirebaseUI sign-in, whose result goes to onSignInResult.
     */
    private ActivityResultLauncher<Intent> signInLauncher;
    /**
     * UUID of the enqueued registration work. It is null before registration starts and is set
     * back to null when the work fails or is cancelled, so a restored activity does not observe a
     * dead job.
     */
    private String registrationUUIDString;

    /**
     * Counts sign-outs after failed sign-ins and survives recreation through the saved state. The
     * first failure brings the try-again message; every later one brings the restart message.
     */
    private int userLoginAttempts;

    /**
     * App settings instance that supplies the user id, the app mode and the camera operation mode.
     */
    private AppSettings gNotifier;
    /**
     * Response of the country lookup. It stays null until the request succeeds, and while it is
     * null neither the forbidden-country check nor the country parameter applies.
     */
    private JSONObject initialValidation;

    /**
     * On the last page, index 4, the check 4 + 1 < 5 fails, so the pager never moves past the end.
     */
    private void buttonNextClick(View view) {
        if (mPager.getCurrentItem() + 1 < NUM_PAGES) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    /**
     * On page 0 nothing happens, so the pager never goes below the first page.
     */
    private void buttonPrevClick(View view) {
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Without a network connection the sign-in and registration chain is not started at all; only
     * a snackbar is shown.
     */
    private void buttonFinishClick(View view) {
        Log2.rootTree.d("Button pressed to start");
        if (DeviceInfo.isOnline(this)) {
            startupSequence();
        } else {
            showSnackbar(StringResources.cam_status_no_internet);
        }
    }

    /**
     * The request is asynchronous. Its result is stored only on success, and the listener is tied
     * to this activity's lifecycle, so a response arriving after the activity stops is dropped.
     */
    private void getUserCountry() {
        Log2.rootTree.d("Getting user country");
        NetWheel.getInstance(this).sendToHttpRequest(INITIAL_VALIDATION)
                .addOnSuccessListener(this, new OnSuccessListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // The success result is cast straight to JSONObject; any other result type
                        // would throw here.
                        initialValidation = (JSONObject) result;
                    }
                });
    }

    /**
     * @return if activity was started by invite link -> 'invitationId', otherwise null
     */
    private String checkInvitation() {
        Uri data = getIntent().getData();
        if (data == null) return null;
        List<String> pathSegments = data.getPathSegments();
        // For example, a link whose path contains the segment invite and whose query is c=abc
        // gives "abc"; the same link without c gives null.
        if (!pathSegments.contains("invite")) return null;
        return data.getQueryParameter("c");
    }


    /**
     * WorkManager keeps the work across process restarts, so the UUID alone is enough to reattach.
     * The LiveData delivers the latest state to a new observer at once, so a job that already
     * finished is handled straight away.
     */
    private void observeRegistration(String registrationUUIDString) {
        if (registrationUUIDString == null) return;
        Log2.rootTree.d("+++ now observing registration uuid=%s", registrationUUIDString);
        // UUID.fromString throws IllegalArgumentException on a malformed string; the value here
        // always comes from a WorkRequest id, directly or through the saved state.
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(UUID.fromString(registrationUUIDString)).observe(this, this::onRegistrationState);
    }

    private void onRegistrationState(WorkInfo workInfo) {
        // A null WorkInfo is ignored and the current screen stays as it is.
        if (workInfo == null) return;

        Data wData = workInfo.getOutputData();
        WorkInfo.State wState = workInfo.getState();
        Log2.rootTree.d("Monitor registration job state: %s", wState.name());
        if (wState == WorkInfo.State.SUCCEEDED) {
            // A missing resultCode reads as 0 and shows no toast. Code 1 means your own
            // invitation, 2 means the invitation was not found, and any other positive code shows
            // a generic error. Negative codes show nothing. In every succeeded case the flow goes
            // on to the next activity.
            int resultCode = wData.getInt("resultCode", 0);
            if (resultCode == 1) {
                //Invitation of your own -> do not accept
                Toast.makeText(this, StringResources.intro_invitation_own, Toast.LENGTH_LONG).show();
            } else if (resultCode == 2) {
                //Invitation not found
                Toast.makeText(this, StringResources.intro_invitation_not_found, Toast.LENGTH_LONG).show();
            } else if (resultCode > 0) {
                //Error
                Toast.makeText(this, StringResources.intro_invitation_error, Toast.LENGTH_LONG).show();
            }
            continueToActivity();
        } else if (wState == WorkInfo.State.FAILED || wState == WorkInfo.State.CANCELLED) {
            // Clearing the id before the buttons return means a save and restore now will not
            // observe the failed job again.
            registrationUUIDString = null;
            showButtons();
            int resultCode = wData.getInt("resultCode", 0);
            // A resultCode of -1 from the worker means the connection failed; any other code,
            // including the default 0, is reported as a failed registration.
            if (resultCode == -1) {
                showSnackbar(StringResources.server_error_connect_failed);
            } else {
                showSnackbar(StringResources.server_error_registr_failed);
            }
        } else {
            // Covers the enqueued, blocked and running states. Without progress data, the defaults
            // give a 0 bar and null text.
            Data pData = workInfo.getProgress();
            int progress = pData.getInt("exportProgress", 0); //number <0-100>
            String progStr = pData.getString("exportProgressText");
            progressBar.setProgress(progress);
            progressText.setText(progStr);
        }
    }

    /**
     * Window insets listener for the bottom part of the screen. For example, a 48 px navigation
     * bar along the bottom makes bottomMargin 48, while the top margin keeps its layout value. The
     * cast needs the view's parent to supply margin layout parameters.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Only the left, bottom and right sides of the system bars are applied as margins, the top
        // is left alone.
        Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // apply side and bottom margins
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.leftMargin = i.left;
        mlp.bottomMargin = i.bottom;
        mlp.rightMargin = i.right;
        v.setLayoutParams(mlp);
        return ViewCompat.onApplyWindowInsets(v, insets); //pass the insets further down
    }

    /**
     * Turns the listener on before updateButtons, so the dots and the finish label match the
     * current page even if the page changed while the listener was off. updateButtons sets the
     * visibility of next and previous, which this method leaves alone.
     */
    private void showButtons() {
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        pagerIndicator.setVisibility(View.VISIBLE);
        btnFinish.setVisibility(View.VISIBLE);
        setOnPageChangeListener(); //turn on indicators
        updateButtons(mPager.getCurrentItem());
    }

    private void showProgressBar() {
        // The listener is removed first so that a page change during registration cannot call
        // updateButtons and show the next and previous buttons over the progress bar.
        removeOnPageChangeListener();
        pagerIndicator.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        btnPrev.setVisibility(View.INVISIBLE);
        btnFinish.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    /**
     * The snackbar is anchored to the pager, which is present in every state of this screen.
     */
    private void showSnackbar(int messageRes) {
        View view = this.mPager;
        Snackbar.make(view, view.getResources().getText(messageRes), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Safe to call repeatedly; onPause and showProgressBar can both reach this method.
     */
    private void removeOnPageChangeListener() {
        if (pageChangeListenerAdded) {
            mPager.removeOnPageChangeListener(mOnPageChangeListener);
            pageChangeListenerAdded = false;
        }
    }

    /**
     * The flag stops a second registration of the same listener, which would call updateButtons
     * twice per page change.
     */
    private void setOnPageChangeListener() {
        if (pageChangeListenerAdded) return;
        mPager.addOnPageChangeListener(mOnPageChangeListener);
        pageChangeListenerAdded = true;
    }

    /**
     * For page 4, dot 4 is selected, the finish button shows the bold finish label with the
     * screenSlideBtn tint, next is hidden and previous is visible. For page 0, the button shows
     * the normal-weight skip label with the screenSlideSkip tint, and previous is hidden.
     */
    private void updateButtons(int page) {
        ColorStateList text;
        for (int i = 0; i < NUM_PAGES; i++) {
            dots[i].setImageResource((i == page) ? DrawableIds.intro_indicator_sel : DrawableIds.intro_indicator_unsel);
        }
        if (page == NUM_PAGES - 1) {
            btnFinish.setText(StringResources.intro_finish);
            btnFinish.setTypeface(null, Typeface.BOLD);
            text = ContextCompat.getColorStateList(this, ResourceIds3.screenSlideBtn);
            ViewCompat.setBackgroundTintList(btnFinish, text);
        } else {
            btnFinish.setText(StringResources.intro_skip);
            btnFinish.setTypeface(null, Typeface.NORMAL);
            text = ContextCompat.getColorStateList(this, ResourceIds3.screenSlideSkip);
            ViewCompat.setBackgroundTintList(btnFinish, text);
        }
        btnNext.setVisibility((page == NUM_PAGES - 1) ? View.INVISIBLE : View.VISIBLE);
        btnPrev.setVisibility((page == 0) ? View.INVISIBLE : View.VISIBLE);
    }


    private void loginInUser() {
        // A stored user id means a previous sign-in, so registration starts directly without
        // asking Firebase again.
        if (gNotifier.getUserId() == null) {
            Log2.rootTree.d("User is not authenticated, starting login process");

            SharedPreferences sharedPreferences = PreferencesProvider.getPreferences(getApplicationContext());
            // Once the login info screen has been declined for the future through this preference,
            // sign-in opens directly without it.
            boolean loginNoAgain = sharedPreferences.getBoolean("loginInfoNoAgain", false);
            if (loginNoAgain) {
                startFirebaseLogin();
            } else {
                //Start the loginInformation dialog activity
                Intent intent = new Intent(this, LoginInfoActivity.class);
                resultLoginInfo.launch(intent);
            }
        } else {
            Log2.rootTree.d("User is authenticated");
            startRegistrationFlow();
        }
    }

    private void onLoginInfoResult(ActivityResult result) {
        // Any result other than RESULT_OK, such as going back, returns the user to the intro
        // buttons without signing in.
        if (result.getResultCode() == RESULT_OK) {
            startFirebaseLogin();
        } else {
            showButtons();
        }
    }

    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        Log2.rootTree.d("on SignIn activity result");
        try {
            IdpResponse idpResponse = result.getIdpResponse();
            Integer resultCode = result.getResultCode();

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Both the Firebase user and the provider response must be present to count as
                // success; otherwise the code falls through to the cancel and failure handling
                // below.
                if (user != null && idpResponse != null) {
                    Log2.rootTree.d("Back from login with user: %1$s, is new user: %2$s", user.getEmail(), idpResponse.isNewUser());

                    // Only new accounts are checked against the country flag, and only when the
                    // lookup has already returned. Existing users, or a lookup still pending, go
                    // straight to registration.
                    if (idpResponse.isNewUser()) {
                        if (initialValidation != null && initialValidation.optBoolean("isForbiddenCountry")) {
                            showSnackbar(StringResources.login_error_forbidden_country);
                            return;
                        }
                    }
                    startRegistrationFlow();
                    return; //success
                }
            }
            // A null provider response means the sign-in screen was left without an attempt, so
            // the buttons return with no sign-out.
            if (idpResponse == null) {
                //User pressed back button, not a failure
                Log2.rootTree.d("User pressed back");
                showButtons();
            } else {
                //Sign in failed
                Log2.rootTree.e("FirebaseUI signIn failure");
                showSnackbar(StringResources.login_error);

                // Signing out after a failed attempt clears any partial Firebase session before
                // the user tries again.
                loginFailedSignOut();
            }
        } catch (Exception e) {
            Log2.rootTree.e(e, "Google sign in error");
            // Any exception while reading the result is treated like a failed sign-in, and the
            // account is signed out.
            loginFailedSignOut();
        }
    }

    private void loginFailedSignOut() {
        // The complete listener is bound to this activity, so no callback reaches a destroyed
        // instance.
        AuthUI.getInstance().signOut(this)
                .addOnCompleteListener(this, this::onLoginFailedSignOutComplete);
    }

    /**
     * Runs whether the sign-out succeeded or failed, since it is a completion listener and never
     * checks the task.
     */
    private void onLoginFailedSignOutComplete(Task<Void> task) {
        Log2.rootTree.d("Logout successful");
        this.showButtons();
        //show message (length LENGTH_SHORT);
        userLoginAttempts++; //aux. variable for login->logout->login->logout->close
        // First failure: count 1, below 2, so the try-again message. Second failure: count 2, so
        // the restart message. Every later failure also gets the restart message.
        this.showSnackbar(userLoginAttempts < 2 ? StringResources.login_error_try_again : StringResources.login_error_try_restart);
    }

    private void continueToActivity() {
        // The mode comes from the settings; neither camera nor monitor leads to the decide screen.
        int iAm = gNotifier.getIAm();
        if (iAm == AppSettings.MODE_CAMERA) {
            startCamera();
        } else if (iAm == AppSettings.MODE_MONITOR) {
            startMonitor();
        } else {
            startDecideActivity();
        }
    }

    private void startDecideActivity() {
        Log2.rootTree.d("Starting DecideActivity");
        Intent decideIntent = new Intent(this, DecideActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so going back from the new
        // screen cannot return to this intro.
        decideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(decideIntent);
        finish();
    }

    private void startCamera() {
        // Reaches startCameraApp through afterCameraPermissions1 and afterCameraPermissions2,
        // which add no steps on the way.
        afterCameraPermissions1();
    }

    private void afterCameraPermissions1() {
        afterCameraPermissions2();
    }

    private void afterCameraPermissions2() {
        startCameraApp();
    }

    private void startCameraApp() {
        //starts service in local operation mode and opens CamStatusActivity
        if (gNotifier.getCameraOperationMode() == 0) {
            Log2.rootTree.d("Starting Camera service");
            CameraService.startCameraApp(this, true, true);
        }
        Log2.rootTree.d("Starting CamStatusActivity");
        Intent camIntent = new Intent(this, CamStatusActivity.class);
        camIntent.putExtra("cz.renrotix.securitycamera.dontCheckLocationServices", true);
        camIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(camIntent);
        finish();
    }


    private void startMonitor() {
        // When isApi21Favour is false, a signed-in user has the monitor identity deleted and is
        // sent to the decide screen. Without a user id, no new screen opens, but this activity
        // still finishes below.
        if (ConsentUtils.isApi21Favour()) {
            Log2.rootTree.d("Starting MonitorActivity");
            Intent monitorIntent = new Intent(this, ConsentUtils.getMonitorActivityClass());
            monitorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(monitorIntent);
        } else {
            String myUserId = gNotifier.getUserId();
            if (myUserId != null) {
                //this is no longer a monitor
                gNotifier.deleteMonitorIdentity(myUserId);
                //show new main screen
                Intent decideIntent = new Intent(this, DecideActivity.class);
                decideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(decideIntent);
            }
        }
        finish();
    }

    /**
     * Builds the FirebaseUI sign-in intent with the Google, e-mail and Facebook providers and launches it.
     */
    private void startFirebaseLogin() {
        // Google sign-in needs the web client id; "CHANGE-ME" is the unfilled placeholder.
        if (getString(StringResources.default_web_client_id).equals("CHANGE-ME")) {
            Log.w("AuthUI", "Check your google-services plugin configuration, the default_web_client_id string wasn't populated.");
            return;
        }
        // The Google options request the e-mail address and an ID token for the web client id;
        // Firebase uses that ID token to sign in with a Google account.
        GoogleSignInOptions googleOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(StringResources.default_web_client_id))
                .build();
        // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list, and the Facebook
        // provider is added later.
        List<AuthUI.IdpConfig> providers = new ArrayList<>(Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().setSignInOptions(googleOptions).build(),
                new AuthUI.IdpConfig.EmailBuilder().build()));
        if (!ProviderAvailability.IS_FACEBOOK_AVAILABLE || getString(StringResources.facebook_application_id).equals("CHANGE-ME")) {
            Log.w("AuthUI", "Facebook provider unconfigured. Make sure to add a `facebook_application_id` string.");
            return;
        }
        // This check only logs a warning; the Facebook provider is still added.
        if (getString(StringResources.facebook_login_protocol_scheme).equals("fbYOUR_APP_ID")) {
            Log.w("FacebookBuilder", "Facebook provider unconfigured for Chrome Custom Tabs.");
        }
        providers.add(new AuthUI.IdpConfig.FacebookBuilder().build());
        // The built intent goes through signInLauncher, so its outcome arrives in onSignInResult.
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.mipmap.ic_launcher)
                .setTheme(R.style.AppThemeFbUI)
                .setTosAndPrivacyPolicyUrls("https://app.example/terms_of_service.html",
                        "https://app.example/privacy_policy.html")
                .build();
        signInLauncher.launch(intent);
    }


    private void startRegistrationFlow() {
        // The progress bar replaces the buttons before any work is queued, so Finish cannot be
        // pressed again while registration runs.
        showProgressBar();
        //enqueues the registration worker and observes it by its UUID
        try {
            //This part gets data for the 'afterScreenSlide' tag
            LinkedHashMap<String, String> dMap = new LinkedHashMap<>();
            // The input data always carries this worker tag. invitationId and countryName are
            // added only when present, so an invite link with c=abc and a lookup giving a country
            // produce three entries.
            dMap.put("cz.renrotix.securitycamera.workerManagerTag", "afterScreenSlide");

            Uri data = getIntent().getData();
            if (data != null) {
                List<String> pathSegments = data.getPathSegments();
                if (pathSegments.contains("invite")) {
                    String invitationId = data.getQueryParameter("c");
                    if (invitationId != null) {
                        //We have an invitation
                        dMap.put("invitationId", invitationId);
                    }
                }
            }

            if (initialValidation != null && initialValidation.has("country")) {
                //Add the user country parameter if exists
                dMap.put("countryName", initialValidation.optString("country"));
            }

            OneTimeWorkRequest.Builder wrb = new OneTimeWorkRequest.Builder(UniversalWorker.class);
            // Data.Builder.putAll takes a Map of String to Object, hence the copy into a HashMap.
            Data wData = new Data.Builder().putAll(new HashMap<String, Object>(dMap)).build();
            wrb.setInputData(wData);
            OneTimeWorkRequest wr = wrb.build();
            WorkManager.getInstance(getApplicationContext()).enqueue(wr);
            // The id is stored before observing, so onSaveInstanceState can save it and a
            // recreated activity can reattach.
            registrationUUIDString = wr.getId().toString();
            observeRegistration(registrationUUIDString);
        } catch (Exception e) {
            // Any exception while building or enqueuing brings back the buttons and reports a
            // failed registration.
            Log2.rootTree.e("Error registering flow: %s", e.getMessage());
            showButtons();
            //show message (length LENGTH_SHORT);
            this.showSnackbar(StringResources.server_error_registr_failed);
        }
    }

    private void startupSequence() {
        Log2.rootTree.d("Starting initial sequence");
        GoogleApiAvailability helper = GoogleApiAvailability.getInstance();
        int resultCode = helper.isGooglePlayServicesAvailable(this);

        // Only a successful Play services check leads on to login; each other branch just shows a
        // dialog or a snackbar and leaves the buttons as they are.
        if (resultCode == ConnectionResult.SUCCESS) {
            Log2.rootTree.d("Valid GooglePlayServices APK found.");
            loginInUser();
        } else if (resultCode == ConnectionResult.SERVICE_MISSING
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_DISABLED
                || resultCode == ConnectionResult.SERVICE_INVALID) {
            //Show a dialog that leads to the installation of Google Play Services
            Log2.rootTree.d("No valid GooglePlayServices APK found, asking user to install GooglePlayService");
            // 9000 is the request code passed to the error dialog. If the dialog cannot be
            // created, a snackbar is shown instead.
            Dialog dialog = helper.getErrorDialog(this,
                    resultCode, 9000);
            if (dialog != null) {
                dialog.show();
            } else {
                showSnackbar(StringResources.login_error_play_services);
            }
        } else {
            Log2.rootTree.d("User cannot recover GooglePlayService => No FCM.");
            showSnackbar(StringResources.login_error_play_services);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before super.onCreate, so the window is set up before the
        // content view is inflated.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);
        Log2.rootTree.d("Creating...");
        // On Android 15 and later, edge-to-edge is enforced and the navigation bar colour call has
        // no effect, so it is made only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        setContentView(LayoutRes.activity_screen_slide);

        //apply the system bar insets to the bottom part
        View navigationBarSpace = findViewById(ViewIds.screen_slide_bottom_part);
        ViewCompat.setOnApplyWindowInsetsListener(navigationBarSpace, ScreenSlideActivity::applyWindowInsets);

        //Initialize Firebase
        FirebaseApp.initializeApp(getApplicationContext());

        // A known user id is also passed to the crash reporter, so reports can be tied to the
        // account.
        gNotifier = AppSettings.getInstance(this);
        String userId = gNotifier.getUserId();
        if (userId != null) {
            CrashReporter.getInstance().setUserId(userId);
        }

        mPager = findViewById(ViewIds.pager);
        ScreenPagerAdapter pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        progressBar = findViewById(ViewIds.intro_progress);
        progressText = findViewById(ViewIds.intro_progress_text);
        btnNext = findViewById(ViewIds.intro_btn_next);
        btnNext.setOnClickListener(this::buttonNextClick);
        btnPrev = findViewById(ViewIds.intro_btn_prev);
        btnPrev.setOnClickListener(this::buttonPrevClick);
        btnFinish = findViewById(ViewIds.intro_btn_finish);
        btnFinish.setOnClickListener(this::buttonFinishClick);
        pagerIndicator = findViewById(ViewIds.intro_dots);
        // The dots are created in code, one per page, with 4-pixel side margins. Dot 0 starts
        // selected to match the first page.
        dots = new ImageView[NUM_PAGES];
        for (int i = 0; i < NUM_PAGES; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageResource(DrawableIds.intro_indicator_unsel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            pagerIndicator.addView(dots[i], params);
        }
        dots[0].setImageResource(DrawableIds.intro_indicator_sel);
        mOnPageChangeListener = new PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }
        };
        // The listener exists but is not attached yet; showButtons or onResume attaches it.
        pageChangeListenerAdded = false;

        // Both launchers are registered on every creation, before any state is restored that might
        // need their results.
        resultLoginInfo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onLoginInfoResult);
        signInLauncher = registerForActivityResult(
                new FirebaseAuthUIActivityResultContract(), this::onSignInResult
        );

        if (savedInstanceState != null) {
            //this happens when activity is killed (possibly also in case of orientation change)
            progressBar.setProgress(savedInstanceState.getInt(RESUME_PROGRESS, 0));
            registrationUUIDString = savedInstanceState.getString(REGISTRATION_UUID);
            userLoginAttempts = savedInstanceState.getInt(USER_LOGIN_ATTEMPTS);
            // The flag defaults to true, so a bundle without it restores the page buttons.
            if (savedInstanceState.getBoolean(RESUME_INDICATORS_VISIBLE, true)) {
                showButtons();
            } else {
                showProgressBar();
            }
            // A null UUID, meaning no registration was running, makes this a no-op.
            observeRegistration(registrationUUIDString);
        } else { //starting first time
            String invitationId = checkInvitation();
            // An invite link opened by an already signed-in user starts the sign-in and
            // registration chain right away, without waiting for Finish.
            if (invitationId != null && gNotifier.getUserId() != null) {
                //this starts the registration with an invitation
                startupSequence();
            } else {
                //proceed normally
                showButtons();
                userLoginAttempts = 0;
            }
        }

        //Invitation / screen slide case: we have to get the user country
        if (savedInstanceState != null && savedInstanceState.containsKey(INITIAL_VALIDATION)) {
            String valFromJsonStr = savedInstanceState.getString(INITIAL_VALIDATION);
            if (valFromJsonStr != null) {
                try {
                    initialValidation = new JSONObject(valFromJsonStr);
                } catch (Exception e) {
                    Log2.rootTree.e("Error parsing initial validation: %s", e.getMessage());
                }
            }
        } else {
            getUserCountry();
        }


        Log2.rootTree.d("Created");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.rootTree.d("Destroyed");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause and added back in onResume while the buttons are shown.
        removeOnPageChangeListener();
        Log2.rootTree.d("Paused");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A visible indicator means the page-button mode. In progress mode the listener stays off,
        // so the hidden buttons cannot return.
        if (pagerIndicator.getVisibility() == View.VISIBLE) {
            setOnPageChangeListener();
            updateButtons(mPager.getCurrentItem());
        }
        Log2.rootTree.d("Resumed at page %s", mPager.getCurrentItem());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //save activity state
        outState.putBoolean(RESUME_INDICATORS_VISIBLE, (pagerIndicator.getVisibility() == View.VISIBLE));
        outState.putInt(RESUME_PROGRESS, progressBar.getProgress());
        outState.putString(REGISTRATION_UUID, registrationUUIDString);
        outState.putInt(USER_LOGIN_ATTEMPTS, userLoginAttempts);
        if (initialValidation != null) {
            outState.putString(INITIAL_VALIDATION, initialValidation.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A static nested class, so the adapter holds no reference to the activity. It creates one
     * intro fragment for each position from 0 to 4.
     */
    public static class ScreenPagerAdapter extends FragmentStatePagerAdapter {

        public ScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            return IntroPageFragment.create(position);
        }


    }

}
