/*
 * Hosts the about screen: it draws edge to edge with light system-bar text, pads the fragment
 * container by the bar and cutout insets, adds an AboutFragment once, and closes on back.
 */
package cz.renrotix.securitycamera.utils;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;


import unnamed.AboutFragment;
import androidx.activity.OnBackPressedCallback;
import unnamed.CameraUtils;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import androidx.activity.EdgeToEdge;
import unnamed.ViewIds;
import androidx.core.view.WindowInsetsCompat;

public class AboutActivity extends LocalizedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_about);
        Window window = this.getWindow();
        CameraUtils.setSystemBarsLightText(window, true);

        View fragmentView = findViewById(ViewIds.about_activity_fragment);
        // All four insets go to the container, so the fragment content stays clear of the bars and
        // any notch.
        ViewCompat.setOnApplyWindowInsetsListener(fragmentView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            fragmentView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so a
        // new one is created only on first launch, and only then is the gdprForm extra read.
        AboutFragment fragment = (AboutFragment) fragmentManager.findFragmentByTag("FragmentAbout");
        if (fragment == null) {
            boolean showGdpr = getIntent().getBooleanExtra("cz.renrotix.securitycamera.gdprForm", false);
            fragment = AboutFragment.create(showGdpr);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(ViewIds.about_activity_fragment, fragment, "FragmentAbout");
            fragmentTransaction.commit();
        }
        // Back simply finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
