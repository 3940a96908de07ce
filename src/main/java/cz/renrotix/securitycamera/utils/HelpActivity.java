/*
 * Hosts a single HelpFragment built from the intent extras and passes its outcome back as the
 * activity result. The fragment decides when the page closes, both for its buttons and for the
 * back gesture.
 */
package cz.renrotix.securitycamera.utils;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import unnamed.HelpFragment;
import unnamed.HelpListener;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.ViewIds;

/**
 * Shows one help or explanation page (title, text, OK and optional Cancel) and returns OK or
 * CANCELED to the activity that started it for a result.
 */
public class HelpActivity extends LocalizedActivity implements HelpListener {
    public static final String EXTRA_TITLE = "cz.renrotix.securitycamera.helpTitle";
    public static final String EXTRA_TEXT = "cz.renrotix.securitycamera.helpText";
    public static final String EXTRA_CANCEL_BTN = "cz.renrotix.securitycamera.helpCancelBtn";

    private HelpFragment helpFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_help);
        // After a configuration change the fragment manager has already restored the fragment. A
        // new one is created only on first start, so a restored page is not replaced and its state
        // is kept.
        helpFragment = (HelpFragment) getSupportFragmentManager().findFragmentById(ViewIds.help_activity_fragment);
        if (helpFragment == null) {
            // The Cancel button stays hidden unless EXTRA_CANCEL_BTN is true. Missing title or
            // text extras arrive as null.
            helpFragment = HelpFragment.create(0, null, getIntent().getStringExtra(EXTRA_TITLE),
                    getIntent().getStringExtra(EXTRA_TEXT), getIntent().getBooleanExtra(EXTRA_CANCEL_BTN, false));
            // commitNow runs the transaction at once, so the fragment is in place before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction().replace(ViewIds.help_activity_fragment, helpFragment).commitNow();
        }
        // Back does not finish the activity directly; it is handed to the fragment.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                helpFragment.onBackPressed();
            }
        });
    }

    @Override
    public void onHelpFragmentSystemBarsRequest() {
        EdgeToEdge.enable(this);
    }

    @Override
    public void onHelpFragmentResult(int requestCode, int result) {
        // requestCode is not used here. Only result becomes the activity result before the
        // activity finishes.
        setResult(result);
        finish();
    }
}
