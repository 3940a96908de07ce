/*
 * Shows one of three instruction pages that guide the user through granting location permission,
 * chosen by a page number passed in the arguments bundle. create stores the page number, and
 * onCreate reads it back. onViewCreated binds the views and calls refresh, which sets titles,
 * texts and the image for that page. Some views are shown, hidden, enabled or dimmed depending on
 * the current permission grants and the location services state reported by the host activity.
 * Clicking the fourth text asks the host activity to go back a page.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.utils.LocationPermissionActivity;

/*
    Draw one page of instructions for asking for location permission via ACCESS_BACKGROUND_LOCATION permission API.
 */
public class LocationPermissionFragment extends Fragment {

    /**
     * Bundle key shared by create and onCreate for the page index.
     */
    public static final String ARG_PAGE = "page";
    /**
     * Expected to be 0, 1 or 2. For any other value refresh only logs, and the views keep their
     * inflated content.
     */
    private int mPageNumber;

    private ImageView viewImage;
    private TextView viewText1;
    private TextView viewText2;
    private TextView viewText3;
    private TextView viewText4;
    private TextView viewTile;



    /**
     * Passes the page through the arguments bundle so the value comes back through onCreate when
     * the fragment is recreated.
     */
    public static LocationPermissionFragment create(int pageNumber) {
        LocationPermissionFragment fragment = new LocationPermissionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true when detached, so a missing activity does not hide views. When attached, the
     * activity must be a LocationPermissionActivity, or the cast throws ClassCastException.
     */
    private boolean isLocationServicesOK() {
        Activity activity = getActivity();
        if (activity == null) {
            // not attached to an activity: nothing to check
            return true;
        }
        LocationPermissionActivity act = (LocationPermissionActivity) activity;
        return act.isLocationServicesOK();
    }

    /**
     * Static entry point that forwards a click to the private handler of the given fragment.
     */
    public static void dispatchTextClick(LocationPermissionFragment fragment, View view) {
        fragment.handleTextClick(view);
    }

    /**
     * Checks the type before casting, so a click in any other host activity does nothing.
     */
    private void handleTextClick(View v) {
        if (getActivity() instanceof LocationPermissionActivity) {
            LocationPermissionActivity act = (LocationPermissionActivity) getActivity();
            act.clickedPrevious();
        }
    }

    public LocationPermissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing arguments bundle falls back to the first page.
        mPageNumber = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_location_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewTile = view.findViewById(ViewIds.location_permission_title);
        viewText1 = view.findViewById(ViewIds.location_permission_text1);
        viewText2 = view.findViewById(ViewIds.location_permission_text2);
        viewImage = view.findViewById(ViewIds.location_permission_image);
        viewText3 = view.findViewById(ViewIds.location_permission_text3);
        viewText4 = view.findViewById(ViewIds.location_permission_text4);
        // The fourth text is made visible only on page 2 when foreground permission or location
        // services are missing, so this click leads back to the earlier page.
        viewText4.setOnClickListener(this::handleTextClick);

        // Runs only after every view field is assigned, because refresh dereferences all of them.
        refresh();
    }

    /**
     * Can be called again after permissions change to update visibility. It needs onViewCreated to
     * have run first, or the view fields are null.
     */
    public void refresh() {
        Log2.rootTree.d("Refreshing... %d", mPageNumber);
        // The first page is purely informational, so both status texts stay hidden.
        if (mPageNumber == 0) {
            viewTile.setText(StringResources.location_permission_1_title);

            viewText1.setText(StringResources.location_permission_1_text1);

            viewText2.setText(StringResources.location_permission_1_text2);

            viewImage.setImageResource(DrawableIds.location_permission_1);

            viewText3.setVisibility(View.GONE);
            viewText4.setVisibility(View.GONE);
        } else if (mPageNumber == 1) {
            viewTile.setText(StringResources.location_permission_2_title);

            viewText1.setText(StringResources.location_permission_2_text1);

            viewText2.setText(StringResources.location_permission_2_text2);

            viewImage.setImageResource(DrawableIds.location_permission_2);

            // The third text appears only when location permission is granted and the activity
            // reports location services as OK.
            if (PermissionUtils.checkLocationPositionPermission(getContext()) && isLocationServicesOK()) {
                viewText3.setVisibility(View.VISIBLE);
            } else {
                viewText3.setVisibility(View.GONE);
            }
            viewText4.setVisibility(View.GONE);
        } else if (mPageNumber == 2) {
            viewTile.setText(StringResources.location_permission_3_title);

            viewText1.setText(StringResources.location_permission_3_text1);

            CharSequence backgroundPermissionOptionLabel;
            // From API 30 on, the label comes from the system, so it matches the wording the phone
            // shows in its settings. Otherwise the app's own string is used.
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 contains setting translations. Get the text for
                // the option to set it correct according to phones language
                backgroundPermissionOptionLabel = getContext().getPackageManager()
                        .getBackgroundPermissionOptionLabel();
            } else {
                backgroundPermissionOptionLabel = getString(StringResources.location_permission_allTime);
            }
            // Inserts the label into the formatted instruction text.
            viewText2.setText(getString(StringResources.location_permission_3_text2, backgroundPermissionOptionLabel));

            viewImage.setImageResource(DrawableIds.location_permission_3);

            // Background permission is only meaningful after the foreground permission. Without it
            // the page is disabled, and the image alpha drops from 255 to 80 of 255.
            if (PermissionUtils.checkLocationPositionPermission(getContext()) && isLocationServicesOK()) {
                viewTile.setEnabled(true);
                viewText1.setEnabled(true);
                viewText2.setEnabled(true);
                viewImage.setImageAlpha(255);

                // The third text appears only once background location permission has also been
                // granted.
                if (PermissionUtils.checkLocationBackgroundPermission(getContext())) {
                    viewText3.setVisibility(View.VISIBLE);
                } else {
                    viewText3.setVisibility(View.GONE);
                }
                viewText4.setVisibility(View.GONE);
            } else {
                viewTile.setEnabled(false);
                viewText1.setEnabled(false);
                viewText2.setEnabled(false);
                viewImage.setImageAlpha(80);

                viewText3.setVisibility(View.GONE);
                // Shows the link back to the previous page, which is the only way forward from
                // this disabled state.
                viewText4.setVisibility(View.VISIBLE);
            }

        }
    }
}
