/*
 * Walks the app's entry screens as a user does: MainActivity routes to the intro, sign-in, the
 * mode choice or the home screens, and each test follows the started intents from activity to
 * activity. Helpers build each started activity from its intent, feed results back to the caller
 * as the system would, and wait for the next started activity. The tests then check the results in
 * Auth, Firestore, AppSettings and preferences. PlayServicesPresent reports Google Play services
 * as available so the sign-in paths run.
 */
package cz.renrotix.securitycamera.entree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.firebase.ui.auth.KickoffActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSettings;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.utils.HelpActivity;
import cz.renrotix.securitycamera.stub.FunctionsServer;
import unnamed.StringResources;
import unnamed.ViewIds;

/** Intro, sign-in, registration and mode choice, reached from MainActivity. */
@Config(shadows = EntreeTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class EntreeTest extends AppTestBase {

    /** The device has Google Play services (a host component this JVM lacks). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Every availability check returns SUCCESS, so no screen branches into a missing Play
         * services flow.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Activity startFromMain() {
        // MainActivity only routes. Its next started intent names the screen the user would land
        // on, and that screen is built instead.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component name must be an explicit class. A class missing from the classpath
            // fails the test as an assertion.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started activity for a result and hands its result back to the caller. */
    private Intent runForResult(Activity caller, Intent request) {
        Activity callee = Robolectric.buildActivity(activityClass(request), request).setup().get();
        // Idling lets the callee run the work it posts on setup, so it can set its result and
        // finish before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(callee.isFinishing());
        // The result is delivered to the caller by hand, as the system would. The caller's next
        // started activity, if any, is returned and may be null.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        return shadowOf(caller).getNextStartedActivity();
    }

    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The result is written into the array inside the condition, so the first non-null intent
        // is both the stop signal and the return value.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Intro → Finish → login information (don't show again) → sign-in; returns the sign-in request. */
    private Intent finishIntroUpToSignIn(Activity intro) {
        ViewPager pager = intro.findViewById(ViewIds.pager);
        // Index 4 is the fifth page, the last one, where the Finish button leads out of the intro.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        intro.findViewById(ViewIds.intro_btn_finish).performClick();

        Intent loginInfo = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginInfoActivity.class.getName(), loginInfo.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(LoginInfoActivity.class, loginInfo).setup().get();
        ((CheckBox) info.findViewById(ViewIds.login_info_do_not_show_again)).setChecked(true);
        info.findViewById(ViewIds.login_info_button).performClick();
        // Only the result code goes back; the info screen returns no data.
        shadowOf(intro).receiveResult(loginInfo, shadowOf(info).getResultCode(), null);

        Intent signIn = shadowOf(intro).getNextStartedActivity();
        assertEquals(KickoffActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void introFinishSignsInRegistersTheUserAndOpensTheModeChoice() throws Exception {
        Activity intro = startFromMain();
        // The sign-in result is fed back to the intro. If the next screen does not start at once,
        // the helper waits for it.
        Intent decide = waitForAfter(intro, finishIntroUpToSignIn(intro));
        assertEquals(DecideActivity.class.getName(), decide.getComponent().getClassName());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The users document exists only when registration after sign-in has run.
        DocumentSnapshot user = awaitTask(FirebaseFirestore.getInstance().collection("users").document(uid).get());
        assertTrue(user.exists());
        // the next round of sign-in skips the information screen
        assertTrue(unnamed.PreferencesProvider.getPreferences(context).getBoolean("loginInfoNoAgain", false));
    }

    @Test
    public void newUserFromAForbiddenCountryIsNotRegistered() throws Exception {
        // The validation answer is set to country XX, forbidden, before the intro starts, so the
        // new user's sign-in meets a refusal.
        FunctionsServer.setInitialValidation("XX", true);
        Activity intro = startFromMain();
        waitFor(() -> false);   // the country answer arrives
        Intent next = runForResult(intro, finishIntroUpToSignIn(intro));
        waitFor(() -> false);
        // No activity may start, whether from the result callback or later.
        assertNull(next == null ? shadowOf(intro).getNextStartedActivity() : next);
        TextView message = intro.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(StringResources.login_error_forbidden_country), message.getText().toString());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The user is signed in to Auth but has no users document, so registration was skipped.
        assertFalse(awaitTask(FirebaseFirestore.getInstance().collection("users").document(uid).get()).exists());
    }

    private Intent waitForAfter(Activity caller, Intent request) throws Exception {
        Intent next = runForResult(caller, request);
        // A null from runForResult means the caller starts the next activity later, so polling
        // takes over.
        return next != null ? next : waitForNextActivity(caller);
    }

    @Test
    public void introButtonsFollowThePagesAfterLeavingAndReturning() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<ScreenSlideActivity> controller =
                Robolectric.buildActivity(ScreenSlideActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // A full leave-and-return cycle runs before the page change, so the button must still
        // follow the pager afterwards.
        controller.pause().stop().restart().start().resume();
        ScreenSlideActivity intro = controller.get();
        ((ViewPager) intro.findViewById(ViewIds.pager)).setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(StringResources.intro_finish),
                ((Button) intro.findViewById(ViewIds.intro_btn_finish)).getText().toString());
    }

    @Test
    public void invitationLinkOfASignedInUserRegistersWithTheInvitation() throws Exception {
        signIn();
        // The c parameter carries the invitation code for the signed-in user to accept.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-links.example/invite/?c=INVITE01"));
        link.setClassName(context, ScreenSlideActivity.class.getName());
        Activity intro = Robolectric.buildActivity(ScreenSlideActivity.class, link).setup().get();
        Intent next = waitForNextActivity(intro);
        // the invitation is accepted as a monitor, and the monitor home follows
        assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one acceptInvitationC call is made, so the invitation is not accepted twice.
        assertEquals(1, cz.renrotix.securitycamera.stub.FunctionsServer.calls("acceptInvitationC").size());
    }

    @Test
    public void monitorChoiceRegistersTheMonitorAndOpensTheMonitorHome() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity decide = startFromMain();
        decide.findViewById(ViewIds.button_monitor).performClick();
        Intent next = waitForNextActivity(decide);
        assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
        // Role 2 marks the monitor, and a monitors document is created under the stored monitor
        // id.
        assertEquals(2, AppSettings.getInstance(context).getIAm());
        String monitorId = AppSettings.getInstance(context).getMonitorId();
        assertTrue(awaitTask(FirebaseFirestore.getInstance().collection("monitors").document(monitorId).get()).exists());
    }

    @Test
    public void cameraChoiceAsksForConsentOnlyWhenTheLastOneIsOlderThan30Days() throws Exception {
        signIn();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity decide = startFromMain();
        decide.findViewById(ViewIds.button_camera).performClick();
        Intent consent = waitForNextActivity(decide);
        assertEquals(HelpActivity.class.getName(), consent.getComponent().getClassName());
        // The two-line title shows the consent variant of the help screen.
        assertTrue("two-line title", consent.getStringExtra("cz.renrotix.securitycamera.helpTitle").contains("\n"));

        // One day is 24 × 3600 × 1000 = 86,400,000 ms. A consent dated one day back is well within
        // 30 days, so no consent screen should follow.
        long day = 24L * 3600 * 1000;
        // The preferences file is named after the signed-in uid, uid-1, so the consent time is
        // stored per user.
        context.getSharedPreferences("uid-1", Context.MODE_PRIVATE).edit()
                .putLong("camPersonalDataGranted", System.currentTimeMillis() - day).commit();
        Activity again = startFromMain();
        again.findViewById(ViewIds.button_camera).performClick();
        // The condition never holds, so this only waits, giving the click's work time to start an
        // activity before the check.
        waitFor(() -> false);
        Intent started = shadowOf(again).getNextStartedActivity();
        assertTrue(started == null || !HelpActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void cameraChoiceWithConsentAndPermissionsRegistersTheCameraAndOpensTheCameraHome() throws Exception {
        signIn();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Overlay permission and the runtime permissions are granted up front, so only the consent
        // screen stands between the click and camera registration.
        ShadowSettings.setCanDrawOverlays(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<DecideActivity> controller =
                Robolectric.buildActivity(DecideActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity decide = controller.get();
        decide.findViewById(ViewIds.button_camera).performClick();
        Intent consent = waitForNextActivity(decide);
        assertEquals(HelpActivity.class.getName(), consent.getComponent().getClassName());
        // the personal-data consent is given, and the mode choice comes back to the front
        controller.pause();
        shadowOf(decide).receiveResult(consent, Activity.RESULT_OK, null);
        controller.resume();
        Intent next = waitForNextActivity(decide);
        // The camera home follows consent, with role 1 and a cameras document under the stored
        // camera id.
        assertEquals(CamStatusActivity.class.getName(), next.getComponent().getClassName());
        String cameraId = AppSettings.getInstance(context).getCameraId();
        assertEquals(1, AppSettings.getInstance(context).getIAm());
        assertTrue(awaitTask(FirebaseFirestore.getInstance().collection("cameras").document(cameraId).get()).exists());
    }

    /** After "No camera" on a device without one, the monitor choice still works. */
    @Test
    public void cameraChoiceWithoutCameraLeavesTheMonitorChoiceWorking() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        DecideActivity decide = (DecideActivity) startFromMain();
        decide.findViewById(ViewIds.button_camera).performClick();
        ShadowLooper.idleMainLooper();
        // A device without a camera shows this dialog and starts no camera flow.
        assertNotNull(decide.getSupportFragmentManager().findFragmentByTag("DECIDE_DIALOG_NO_CAMERA"));
        decide.findViewById(ViewIds.button_monitor).performClick();
        assertEquals(MonitorActivity.class.getName(), waitForNextActivity(decide).getComponent().getClassName());
    }

    /** After "Not enough space" the monitor choice still works too. */
    @Test
    public void cameraChoiceWithoutDiskSpaceLeavesTheMonitorChoiceWorking() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The root filesystem has 1,048,576 blocks but only 40 free and available, too little for
        // the camera mode.
        ShadowStatFs.registerStats("/", 1 << 20, 40, 40);
        DecideActivity decide = (DecideActivity) startFromMain();
        decide.findViewById(ViewIds.button_camera).performClick();
        // The space check finishes later than the click, so the test waits for the dialog.
        waitFor(() -> decide.getSupportFragmentManager().findFragmentByTag("DECIDE_DIALOG_NO_SPACE") != null);
        assertNotNull(decide.getSupportFragmentManager().findFragmentByTag("DECIDE_DIALOG_NO_SPACE"));
        decide.findViewById(ViewIds.button_monitor).performClick();
        assertEquals(MonitorActivity.class.getName(), waitForNextActivity(decide).getComponent().getClassName());
    }

    @Test
    public void signOutReturnsToTheIntro() {
        signIn();
        Activity decide = startFromMain();
        decide.findViewById(ViewIds.decide_sign_out).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out clears the Auth user, returns to the intro and resets the role to 0.
        assertEquals(ScreenSlideActivity.class.getName(), shadowOf(decide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppSettings.getInstance(context).getIAm());
    }
}
