/*
 * Checks that both homes, reached through MainActivity's routing, react when Play reports an app
 * update. A shadow of AppUpdateManagerFactory hands every caller the PlayStore that the @Before
 * method creates, so a test can make an update available, set its staleness and answer Play's
 * update flow. The camera home must show its update box after a later check. The monitor home must
 * show its warning line, start the flow on a click and toast a failure when the user cancels.
 */
package cz.renrotix.securitycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import unnamed.StringResources;
import unnamed.ViewIds;

/**
 * App update available, from the program's start on both homes. Play's in-app updates are
 * the library's FakeAppUpdateManager, handed to the app by the shadow of AppUpdateManagerFactory.
 */
@Config(shadows = AppUpdateTest.PlayUpdates.class, instrumentedPackages = "com.google.android.play.core.appupdate")
public class AppUpdateTest extends AppTestBase {

    /** Play's in-app updates of this device: no update until a test makes one available. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayUpdates {
        /**
         * Set in play() before any activity asks the factory for a manager; it is static because
         * the shadow's create method is static.
         */
        static PlayStore store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    /** The library's fake, plus what Play does as a flow starts: its screen opens through the app's launcher. */
    static class PlayStore extends FakeAppUpdateManager {
        private final Context context;

        PlayStore(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, ActivityResultLauncher<IntentSenderRequest> launcher, AppUpdateOptions options) {
            // The library only records the flow. The launcher call adds the IntentSenderRequest
            // that the activity's result registry would hold on a device, and the monitor test
            // answers it by its request code. Nothing is launched when the library refuses to
            // start the flow.
            boolean started = super.startUpdateFlowForResult(info, launcher, options);
            if (started) {
                launcher.launch(new IntentSenderRequest.Builder(
                        PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build());
            }
            return started;
        }
    }

    private PlayStore store;

    @Before
    public void play() {
        store = new PlayStore(context);
        PlayUpdates.store = store;
    }

    @Test
    public void cameraHomeShowsTheUpdateBoxOnceTheCheckFindsAnUpdate() throws Exception {
        registerCamera(0);
        // the lock screen's 30 s progress animation would move the clock on to the lock screen
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // a monitor of the user, so that the home shows its info boxes
        FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(Collections.singletonMap("userId", "uid-1"));
        ActivityController<CamStatusActivity> home = Robolectric.buildActivity(CamStatusActivity.class, started(CamStatusActivity.class)).setup();
        // Runs what the home's start posted to the main looper, so the box is checked only after
        // the first update check.
        ShadowLooper.idleMainLooper();
        View box = home.get().findViewById(ViewIds.cam_update_available);
        assertEquals(View.GONE, box.getVisibility());

        // Play has known an update for 8 days: the next check (the home shown again) finds it
        store.setUpdateAvailable(300);
        store.setClientVersionStalenessDays(8);
        // Pausing and resuming the activity triggers the next update check without recreating the
        // activity.
        home.pause().resume();
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, box.getVisibility());
        TextView text = box.findViewById(ViewIds.row_cam_info_text1);
        assertTrue(text.getText().toString(), text.getText().toString().contains("300"));
    }

    @Test
    public void monitorHomeOffersTheUpdateAndStartsPlaysFlow() throws Exception {
        signIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseFirestore.getInstance().collection("monitors").document("mon-1").set(Collections.singletonMap("userId", "uid-1"));
        // A saved monitor id that matches the user's monitors document, so the monitor home opens
        // for mon-1.
        AppSettings.getInstance(context).setMonitorId("mon-1");
        store.setUpdateAvailable(300);

        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, started(MonitorActivity.class)).setup().get();
        waitFor(() -> monitor.findViewById(ViewIds.mon_line_warning).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(StringResources.mon_status_update_available),
                ((TextView) monitor.findViewById(ViewIds.line_warning_text)).getText().toString());
        // The update name the activity hands out is the version code set above, as text.
        assertEquals("300", monitor.onAvailableUpdateNameRequest());

        // the user takes the update: Play's flow starts, and the user cancels it there
        monitor.findViewById(ViewIds.line_warning_button).performClick();
        assertTrue(store.isImmediateFlowVisible());
        store.userRejectsUpdate();
        // The flow's result goes back through the activity's own result registry, under the
        // request code of the request PlayStore launched; RESULT_CANCELED with no data is what a
        // cancelled Play screen returns.
        monitor.getActivityResultRegistry().dispatchResult(shadowOf(monitor).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(StringResources.app_update_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The program's start: MainActivity routes the user to this home. */
    private static Intent started(Class<? extends Activity> home) {
        // MainActivity is set up fully, so its routing has already started the next activity; that
        // intent is checked here and then used to build the real home.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(home.getName(), next.getComponent().getClassName());
        return next;
    }

}
