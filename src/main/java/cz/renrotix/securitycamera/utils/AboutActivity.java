package cz.renrotix.securitycamera.utils;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.WeakHashMap;

import unnamed.AboutFragment;
import unnamed.BackPressCallback;
import unnamed.CameraUtils;
import unnamed.InsetsHelper;
import unnamed.InsetsValues;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.LocaleUtils;
import unnamed.ViewCache;
import unnamed.ViewIds;
import unnamed.WindowInsetsInfo;

/**
 * Hosts AboutFragment, optionally opened with the GDPR form.
 */
public class AboutActivity extends LocalizedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleUtils.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_about);
        Window window = this.getWindow();
        CameraUtils.setSystemBarsLightText(window, true);

        View fragmentView = findViewById(ViewIds.about_activity_fragment);
        WeakHashMap<?, ?> tags = ViewCache.tagCache;
        // All four insets go to the fragment container so its content clears the system bars.
        InsetsHelper.setOnApplyWindowInsetsListener(fragmentView, (v, windowInsets) -> {
            InsetsValues insets = windowInsets.impl.getInsets(135);
            fragmentView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsInfo.CONSUMED;
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment, so looking it up by tag
        // avoids adding a second copy.
        AboutFragment fragment = (AboutFragment) fragmentManager.findFragmentByTag("FragmentAbout");
        if (fragment == null) {
            // Extra is read only when creating a new fragment; a restored fragment keeps its own
            // arguments.
            boolean showGdpr = getIntent().getBooleanExtra("cz.renrotix.securitycamera.gdprForm", false);
            fragment = AboutFragment.create(showGdpr);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(ViewIds.about_activity_fragment, fragment, "FragmentAbout");
            fragmentTransaction.commit();
        }
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
