/*
 * Opens AboutActivity under Robolectric and checks its texts, the privacy-options row that the
 * gdprForm extra turns on, and the locale taken from the language stored in AppSettings. The main
 * looper is idled after setup so that tasks posted during creation have run before views are read.
 */
package cz.renrotix.securitycamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cz.renrotix.securitycamera.AppTestBase;

import cz.renrotix.securitycamera.common.AppSettings;
import unnamed.ViewIds;

/**
 * The About screen shows the version and the links, and the privacy-options row on request.
 * The language chosen in the settings applies to the screens (LocalizedActivity).
 */
public class AboutActivityTest extends AppTestBase {

    @Test
    public void showsVersionLinksAndPrivacyOptions() {
        // The extra's key carries the app's package prefix. Only with it set to true does the
        // privacy-options row show, which privacyOptionsRowHiddenWithoutTheExtra checks from the
        // other side.
        Intent intent = new Intent(context, AboutActivity.class)
                .putExtra("cz.renrotix.securitycamera.gdprForm", true);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView version = activity.findViewById(ViewIds.about_version);
        assertTrue(version.getText().toString().startsWith("Version "));
        assertEquals("Privacy policy", ((TextView) activity.findViewById(ViewIds.about_privacy_policy)).getText().toString());
        View gdpr = activity.findViewById(ViewIds.about_show_gdpr_form);
        assertEquals(View.VISIBLE, gdpr.getVisibility());
        // consent is not required here: the privacy options form shows nothing and the screen stays
        gdpr.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Same as assertFalse(isFinishing()): the click must not close the screen.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void chosenLanguageIsAppliedToTheScreen() {
        signIn();
        // The language must be stored before the activity is built, because the assertion reads
        // the configuration the activity received at creation.
        AppSettings.getInstance(context).setLanguagePref("cs");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("cs", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void privacyOptionsRowHiddenWithoutTheExtra() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(ViewIds.about_show_gdpr_form).getVisibility());
    }
}
