/*
 * Shows an about screen with the app version, two tappable legal links and an optional
 * privacy-options entry. A caller builds it through create, which stores the choice in the
 * arguments bundle; onCreate reads it back and also requires ConsentUtils.isApi21Favour to be
 * true. onAttach takes the host as an AboutFragmentEvents listener when it implements that
 * interface and asks it for system bar handling. onViewCreated fills the views and sets the
 * viewCreated flag, which onDestroyView clears, so isViewCreated reports whether the view
 * currently exists.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.AppSettings;

public class AboutFragment extends Fragment {


    /**
     * Bundle key under which create stores the privacy-option flag and onCreate reads it back.
     */
    private static final String SHOW_GDPR_FORM = "showGdprForm";

    private boolean viewCreated;
    private boolean showGdprOption;

    private AboutFragmentEvents aboutFragmentEvents;

    /**
     * Passing the flag through the arguments bundle instead of a field lets it survive when the
     * framework recreates the fragment through the no-argument constructor and restores its
     * arguments.
     */
    public static AboutFragment create(boolean showGdprOption) {
        AboutFragment fragment = new AboutFragment();

        //put arguments into bundle
        Bundle args = new Bundle();
        args.putBoolean(SHOW_GDPR_FORM, showGdprOption);
        fragment.setArguments(args);

        return fragment;
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // If the host does not implement the interface, the field stays null and the system bar
        // request below is skipped.
        if (context instanceof AboutFragmentEvents) {
            aboutFragmentEvents = (AboutFragmentEvents)context;
        }

        if (aboutFragmentEvents != null) {
            aboutFragmentEvents.onAboutFragmentSystemBarsRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restore argument
        if (getArguments() != null) {
            showGdprOption = getArguments().getBoolean(SHOW_GDPR_FORM);
            // Even when the caller asked for the option, it stays hidden unless
            // ConsentUtils.isApi21Favour returns true; with no arguments at all the flag keeps its
            // default of false.
            showGdprOption = showGdprOption && ConsentUtils.isApi21Favour();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared here and set only at the end of onViewCreated, so isViewCreated is true only
        // between those two callbacks.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView textView = view.findViewById(R.id.about_version);
        textView.setText(getString(R.string.about_version, AppSettings.getInstance(requireContext()).getAppVersionName("?")));

        textView = view.findViewById(R.id.about_privacy_policy);
        textView.setText(CameraUtils.textFromLink(
                getString(R.string.about_privacy_policy),
                "https://appvendor.example/privacy_policy.html")
        );
        // LinkMovementMethod makes the link spans built by textFromLink respond to taps; without
        // it the text is shown but cannot be clicked.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = view.findViewById(R.id.about_terms_of_service);
        textView.setText(CameraUtils.textFromLink(
                getString(R.string.about_terms_of_service),
                "https://appvendor.example/terms_of_service.html")
        );
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        //gdpr option
        final TextView gdprOptionView = view.findViewById(R.id.about_show_gdpr_form);
        if (showGdprOption) {
            // OR-ing the underline flag into the current paint flags keeps any flags already set
            // on the view.
            gdprOptionView.setPaintFlags(
                    gdprOptionView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            gdprOptionView.setVisibility(View.VISIBLE);
            gdprOptionView.setOnClickListener(new AboutFragment.AboutClickListener());
        } else {
            // GONE rather than INVISIBLE, so the hidden entry takes no space in the layout.
            gdprOptionView.setVisibility(View.GONE);
        }

        // Set last, so the flag turns true only after every view above has been filled.
        viewCreated = true;
    }

    /**
     * Opens the privacy options form through ConsentUtils for the hosting activity, passing null
     * as the second argument; requireActivity throws if the fragment is not attached.
     */
    private void showPrivacyOptions(View view) {
        ConsentUtils.googleAdsConsentShowPrivacyOptionsForm(requireActivity(), null);
    }

    /**
     * A non-static inner class, so onClick can reach the fragment's private showPrivacyOptions.
     */
    private class AboutClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            showPrivacyOptions(view);
        }
    }


}
