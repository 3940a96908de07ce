/*
 * Shows a help screen with an optional toolbar, title, HTML text, an OK button and an optional
 * cancel button, all read from the arguments Bundle built by create. The hosting context receives
 * a result through HelpListener if it implements that interface. OK reports RESULT_OK. Cancel, the
 * toolbar cross and onBackPressed each report RESULT_CANCELED, always with the stored request
 * code. System bar and cutout insets go to the top view and the button row so content clears the
 * bars.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class HelpFragment extends Fragment {
    private static final String REQUEST_CODE = "requestCode";
    private static final String ACTIVITY_NAME = "activityName";
    private static final String HELP_TITLE = "helpTitle";
    private static final String HELP_TEXT = "helpText";
    private static final String HELP_SHOW_CANCEL = "helpShowCancel";

    private int requestCode;
    private String activityName;
    private String title;
    private String text;
    private boolean showCancelButton;

    private HelpListener helpFragmentEvents;
    private boolean viewCreated;

    /**
     * Values travel in the fragment arguments rather than fields, so the framework restores them
     * when it recreates the fragment and onCreate reads them back.
     */
    public static HelpFragment create(int requestCode, String activityName, String title, String text, boolean showCancelButton) {
        HelpFragment helpFragment = new HelpFragment();

        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        args.putString(ACTIVITY_NAME, activityName);
        args.putString(HELP_TITLE, title);
        args.putString(HELP_TEXT, text);
        args.putBoolean(HELP_SHOW_CANCEL, showCancelButton);
        helpFragment.setArguments(args);

        return helpFragment;
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement HelpListener leaves the listener null, and every later
        // result is then dropped without error.
        if (context instanceof HelpListener) {
            helpFragmentEvents = (HelpListener) context;
        }

        if (helpFragmentEvents != null) {
            // Asks the host to set up the system bars as soon as the fragment attaches, before any
            // view exists.
            helpFragmentEvents.onHelpFragmentSystemBarsRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments the fields keep their defaults: request code 0, null strings and no
        // cancel button, so the toolbar, title and text all end up hidden.
        if (arguments == null) return;

        requestCode = arguments.getInt(REQUEST_CODE);
        activityName = getArguments().getString(ACTIVITY_NAME);
        title = getArguments().getString(HELP_TITLE);
        text = getArguments().getString(HELP_TEXT);
        showCancelButton = getArguments().getBoolean(HELP_SHOW_CANCEL, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_help, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so isViewCreated already reports false while the view is being torn
        // down.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // toolbar
        MaterialToolbar toolbar = view.findViewById(ViewIds.help_fragment_appbar);
        final View firstChild;
        // With no activity name the toolbar is hidden, and the scroll view takes the top inset
        // padding instead.
        if (activityName == null || activityName.isEmpty()) {
            toolbar.setVisibility(View.GONE);
            firstChild = view.findViewById(ViewIds.help_fragment_scroll);
        } else {
            toolbar.setTitle(activityName);
            toolbar.setNavigationIcon(DrawableIds.ic_cross_white);
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(this, v));
            toolbar.setVisibility(View.VISIBLE);
            firstChild = toolbar;
        }

        // padding to correctly display views
        final View finalFirstChild = firstChild;
        final View lastChild = view.findViewById(ViewIds.help_fragment_buttons);
        // The listener sits on the top view but pads two views: the top one gets the side and top
        // insets, and the button row gets the side and bottom insets.
        ViewCompat.setOnApplyWindowInsetsListener(finalFirstChild,
                (v, windowInsets) -> applyInsets(finalFirstChild, lastChild, v, windowInsets));

        // use the toolbar as action bar
        AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();
        // The toolbar becomes the action bar even when hidden; the click listener is then set
        // again so the cross still reports a cancel result.
        appCompatActivity.setSupportActionBar(toolbar);
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(this, v));
        }

        // text views
        TextView textView = view.findViewById(ViewIds.help_fragment_title);
        if (title == null || title.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(title);
        }
        textView = view.findViewById(ViewIds.help_fragment_text);
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            // The text is treated as HTML, and LinkMovementMethod makes any links in it clickable.
            textView.setText(CameraUtils.textFromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // set up buttons (if needed)
        Button button = view.findViewById(ViewIds.help_fragment_cancel_button);
        if (showCancelButton) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> onCancelClick(this, v));
        } else {
            // INVISIBLE rather than GONE keeps the cancel button's space, so the row layout around
            // the OK button does not shift.
            button.setVisibility(View.INVISIBLE);
        }
        button = view.findViewById(ViewIds.help_fragment_ok_button);
        button.setOnClickListener(v -> onOkClick(this, v));

        // Set only after every view is configured, so isViewCreated is true only for a fully
        // set-up view.
        viewCreated = true;
    }

    /**
     * For example, insets of left 0, top 24, right 0 and bottom 48 give the top view padding (0,
     * 24, 0, 0) and the button row (0, 0, 0, 48); returning CONSUMED stops the insets from
     * reaching child views.
     */
    private static WindowInsetsCompat applyInsets(View firstChild, View lastChild, View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        firstChild.setPadding(insets.left, insets.top, insets.right, 0);
        lastChild.setPadding(insets.left, 0, insets.right, insets.bottom);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Static bridges like this one take the fragment explicitly and forward to its private
     * handler.
     */
    public static void onOkClick(HelpFragment helpFragment, View view) {
        helpFragment.handleOkClick(view);
    }

    private void handleOkClick(View view) {
        if (helpFragmentEvents != null) {
            helpFragmentEvents.onHelpFragmentResult(requestCode, Activity.RESULT_OK);
        }
    }

    public static void onCancelClick(HelpFragment helpFragment, View view) {
        helpFragment.handleCancelClick(view);
    }

    private void handleCancelClick(View view) {
        if (helpFragmentEvents != null) {
            helpFragmentEvents.onHelpFragmentResult(requestCode, Activity.RESULT_CANCELED);
        }
    }

    private void handleNavigationClick(View view) {
        onBackPressed();
    }

    public static void onNavigationClick(HelpFragment helpFragment, View view) {
        helpFragment.handleNavigationClick(view);
    }

    /**
     * Back and the toolbar cross produce the same RESULT_CANCELED as the cancel button, so the
     * host cannot tell them apart.
     */
    public void onBackPressed() {
        if (helpFragmentEvents != null) {
            helpFragmentEvents.onHelpFragmentResult(requestCode, Activity.RESULT_CANCELED);
        }
    }
}
