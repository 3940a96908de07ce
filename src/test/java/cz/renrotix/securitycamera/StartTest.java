/*
 * Verifies what MainActivity does when the program starts: the screen it routes to on a fresh
 * install and for each saved mode, the migrations it runs on stored settings and cached files, and
 * the dark mode it applies. Each test starts MainActivity through startMain and reads the intent
 * of the activity it started. The activity behind that intent is built only where its screen is
 * checked.
 */
package cz.renrotix.securitycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.monitor.DelayActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import unnamed.PreferencesProvider;
import unnamed.ViewIds;

/** The program's start: MainActivity's routing and migrations, and the intro pages. */
public class StartTest extends AppTestBase {

    /** Starts MainActivity and returns the intent of the activity it started. */
    private Intent startMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only routes, so it must have finished itself after starting the next
        // screen.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsIntroPageOneOfFiveAndNextShowsPageTwo() {
        Intent next = startMain();
        assertEquals(ScreenSlideActivity.class.getName(), next.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(ScreenSlideActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(ViewIds.pager);
        // Five intro pages, starting on the first; the next button moves the pager on by one.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ((ImageButton) intro.findViewById(ViewIds.intro_btn_next)).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void routesBySavedMode() {
        signIn();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setIAm(0);
        assertEquals(DecideActivity.class.getName(), startMain().getComponent().getClassName());

        settings.setIAm(2);
        assertEquals(MonitorActivity.class.getName(), startMain().getComponent().getClassName());

        // an interstitial ad closed a moment ago: the delay screen comes first
        PreferencesProvider.getPreferences(context).edit().putLong("interstitialAdStarted", System.currentTimeMillis()).commit();
        // A start time of now counts as just closed. The key stays set for the rest of this test,
        // and the camera-mode starts below still route as asserted.
        assertEquals(DelayActivity.class.getName(), startMain().getComponent().getClassName());

        // camera mode without a camera id: the mode is reset and chosen again
        settings.setIAm(1);
        assertEquals(DecideActivity.class.getName(), startMain().getComponent().getClassName());
        // Routing with iAm 1 but no camera id also writes the mode back to 0, not just the route.
        assertEquals(0, settings.getIAm());

        settings.setIAm(1);
        settings.setCameraId("camera-0000000000001");
        settings.setCameraOperationMode(0);
        assertEquals(CamStatusActivity.class.getName(), startMain().getComponent().getClassName());
        // Camera mode in operation mode 0 also starts a service; a first started service is enough
        // here.
        assertNotNull(shadowOf((android.app.Application) context).getNextStartedService());
    }

    /** The dark mode chosen in the drawer is applied when the app starts again. */
    @Test
    public void storedDarkModeIsAppliedAtStart() throws Exception {
        // a new process has none of the earlier tests' activities, which a night mode would recreate
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        signIn();
        AppSettings.getInstance(context).setIAm(0);
        AppSettings.getInstance(context).setPreferredDarkMode(AppCompatDelegate.MODE_NIGHT_YES);
        try {
            ((android.app.Application) context).onCreate(); // the process starts again
            Intent next = startMain();
            Activity decide = Robolectric.buildActivity(DecideActivity.class, next).setup().get();
            // Only the night bits of uiMode are compared.
            assertEquals(Configuration.UI_MODE_NIGHT_YES,
                    decide.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        } finally {
            // The default night mode is static in AppCompatDelegate, so it is reset even when the
            // test fails; otherwise later tests would start in night mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void update217MovesHotImagesOfCameraDirsOutOfTheCache() throws Exception {
        // The 20-character directory is expected to be moved and deleted, while the directory
        // "short" is expected to stay; the asserts below hold the migration to that.
        File camDir = new File(context.getCacheDir(), "ABCDEFGHIJKLMNOPQRST");
        File otherDir = new File(context.getCacheDir(), "short");
        assertTrue(camDir.mkdirs() && otherDir.mkdirs());
        // One byte is enough, since only the file's existence at its new path is checked.
        try (FileOutputStream out = new FileOutputStream(new File(camDir, "img_hot_s.jpg"))) {
            out.write(1);
        }
        startMain();
        assertTrue(new File(context.getFilesDir(), "ImageHot/ABCDEFGHIJKLMNOPQRST/img_hot_s.jpg").exists());
        assertFalse(camDir.exists());
        assertTrue(otherDir.exists());
    }

    @Test
    public void update122MovesTheModeFromTheUserPreferences() {
        signIn();
        // Written to the per-user preferences named by the uid, where the migration expects the
        // old mode; it must be moved to AppSettings and removed there.
        context.getSharedPreferences("uid-1", Context.MODE_PRIVATE).edit().putInt("iAm", 2).commit();
        assertEquals(MonitorActivity.class.getName(), startMain().getComponent().getClassName());
        SharedPreferences userPrefs = context.getSharedPreferences("uid-1", Context.MODE_PRIVATE);
        assertFalse(userPrefs.contains("iAm"));
        assertEquals(2, AppSettings.getInstance(context).getIAm());
    }
}
