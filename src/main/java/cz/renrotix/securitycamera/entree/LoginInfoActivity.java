/*
 * Shows a one-screen information page that the user leaves with either the continue button or
 * back. Continue sets RESULT_OK and, when the do-not-show-again checkbox is ticked, stores
 * loginInfoNoAgain as true in the preferences from PreferencesProvider. Back sets RESULT_CANCELED
 * and writes nothing. When the window's y size from CameraUtils.getWindowSize is below 500,
 * onCreate shrinks the text styles and trims padding and margins.
 */
package cz.renrotix.securitycamera.entree;

import unnamed.ViewIds;
import cz.renrotix.securitycamera.R;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import unnamed.CameraUtils;
import unnamed.LocalizedActivity;
import unnamed.PreferencesProvider;
import unnamed.LayoutRes;
import androidx.activity.EdgeToEdge;

public class LoginInfoActivity extends LocalizedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in this layout, because the casts and the calls on
        // the results assume a non-null view.
        setContentView(LayoutRes.activity_login_info);

        Button continueButton = (Button) findViewById(ViewIds.login_info_button);
        continueButton.setOnClickListener(view -> onContinueButtonClick());

        Point windowSize = CameraUtils.getWindowSize(this);
        // Only the y size is checked; for example, a window 480 tall takes this branch, while one
        // 500 tall keeps the layout's own styles.
        if(windowSize.y < 500) {
            // small window - make the text smaller
            setTextAppearance(ViewIds.login_info_title, android.R.style.TextAppearance_Large);
            setTextAppearance(ViewIds.login_info_text1, android.R.style.TextAppearance_Small);
            setTextAppearance(ViewIds.login_info_text2, android.R.style.TextAppearance_Small);
            setTextAppearance(ViewIds.login_info_text3, android.R.style.TextAppearance_Small);

            // adjust spacing between elements
            setVerticalPadding(ViewIds.login_info_text1, getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin));
            setVerticalPadding(ViewIds.login_info_layout2, getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin));

            // Top and bottom margins of the checkbox and the button are zeroed and left and right
            // are kept; the params are cast to LinearLayout.LayoutParams, so both views must sit
            // directly in a LinearLayout.
            CheckBox doNotShowAgain = (CheckBox)findViewById(ViewIds.login_info_do_not_show_again);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) doNotShowAgain.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
            doNotShowAgain.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) continueButton.getLayoutParams();
            params2.setMargins(params2.leftMargin, 0, params2.rightMargin, 0);
            continueButton.setLayoutParams(params2);

        }

        // close activity on back button press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // back button returns a canceled result
                LoginInfoActivity.this.setResult(RESULT_CANCELED);
                LoginInfoActivity.this.finish();
            }
        });
    }

    /**
     * Replaces the text style of the TextView with the given id with a whole style resource.
     */
    private void setTextAppearance(int textId, int style) {
        TextView text = (TextView) findViewById(textId);
        text.setTextAppearance(style);
    }

    /**
     * Sets top and bottom padding to the given pixel value, and sets both left and right to the
     * view's current left padding.
     */
    private void setVerticalPadding(int resId, int removePadding) {
        View view = findViewById(resId);
        int padding = view.getPaddingLeft();
        view.setPadding(padding, removePadding, padding, removePadding);
    }

    /**
     * The preference is written with apply(), which queues the write and returns at once, before
     * the result is set and the activity finishes.
     */
    private void onContinueButtonClick() {
        // check if "do not show again" checkbox is checked
        CheckBox doNotShowAgain = (CheckBox)findViewById(ViewIds.login_info_do_not_show_again);
        if (doNotShowAgain != null && doNotShowAgain.isChecked()) {
            PreferencesProvider.getPreferences(getApplicationContext()).edit().putBoolean("loginInfoNoAgain", true).apply();
        }
        setResult(RESULT_OK);
        finish();
    }
}
