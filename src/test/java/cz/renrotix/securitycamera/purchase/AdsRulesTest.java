/*
 * Checks two ad rules through AppSettings and MainActivity: showAds compares the no-ads expiry
 * with the current clock, and MainActivity sends a monitor either to the delay screen or straight
 * to the monitor screen, depending on how long ago the stored interstitial start time lies.
 */
package cz.renrotix.securitycamera.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import unnamed.ConsentUtils;
import unnamed.PreferencesProvider;

/** Ads are shown to users without a running no-ads year; closing an interstitial early costs a delay. */
public class AdsRulesTest extends AppTestBase {

    @Test
    public void adsShowUntilNoAdsIsBoughtAndAgainAfterItExpires() {
        signIn();
        AppSettings settings = AppSettings.getInstance(context);
        // An expiry of 0 lies in the past, so no no-ads year is running and ads must show.
        settings.setNoAds1YUntil(0);
        assertTrue(settings.showAds());
        settings.setNoAds1YUntil(System.currentTimeMillis() + 60_000);
        assertFalse(settings.showAds());
        settings.setNoAds1YUntil(System.currentTimeMillis() - 60_000);
        assertTrue(settings.showAds());
    }

    @Test
    public void monitorStartSoonAfterAnInterstitialGoesThroughTheDelayScreen() {
        assertEquals(ConsentUtils.getDelayActivityClass().getName(), startMonitorAfterAdStartedAgo(1_000));
        assertEquals(ConsentUtils.getMonitorActivityClass().getName(), startMonitorAfterAdStartedAgo(60_000));
    }

    /**
     * Each call signs in again and overwrites the stored start time, so the two calls in one test
     * do not see each other's value. The idle lets MainActivity's posted activity start run before
     * the started intent is read.
     */
    private String startMonitorAfterAdStartedAgo(long agoMs) {
        signIn();
        AppSettings.getInstance(context).setIAm(AppSettings.MODE_MONITOR);
        PreferencesProvider.getPreferences(context).edit()
                .putLong("interstitialAdStarted", System.currentTimeMillis() - agoMs).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
