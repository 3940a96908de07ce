/*
 * Walks the user through a paged flow to grant fine location permission, turn on device location
 * settings and, when a third page exists, grant background location permission. A ViewPager2 holds
 * one LocationPermissionFragment per page, and refreshButtons rewires the two bottom buttons and
 * the indicator dots for the current page and state. A Yes click requests permission with code 42;
 * a grant starts an asynchronous settings check. That check either advances or finishes, or starts
 * a resolution dialog whose answer returns with code 44. The background request uses code 58 and
 * finishes on a grant. The static num_pages and the locationServicesOK flag are shared state,
 * exposed through getNumPages and isLocationServicesOK.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import cz.renrotix.securitycamera.common.AppSettings;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import unnamed.DrawableIds;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.LocationPermissionFragment;
import unnamed.Log2;
import unnamed.PermissionUtils;
import unnamed.ViewIds;
import unnamed.StringResources;
import androidx.core.view.WindowInsetsCompat;
import unnamed.CameraUtils;

public class LocationPermissionActivity extends LocalizedActivity {

    /**
     * Static so the static PermissionPagerAdapter can read it through getNumPages; onCreate sets
     * it to 2 or 3 before the adapter and the dots array use it, and every instance shares it.
     */
    private static int num_pages;
    private Button btnLeft;
    private Button btnRight;
    private ViewPager2 mPager;
    private ImageView[] dots;
    /**
     * Becomes true only after a location settings check succeeds or the user accepts the
     * resolution dialog; each onCreate resets it to false.
     */
    private boolean locationServicesOK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window draws behind the system bars, so the insets listener below adds the padding
        // that keeps the toolbar and bottom bar clear of them.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_location_permission);

        MaterialToolbar toolbar = findViewById(ViewIds.location_permission_appbar);
        View bottomView = findViewById(ViewIds.location_permission_bottom);
        // pad the toolbar and the bottom bar by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            toolbar.setPadding(bars.left, bars.top, bars.right, 0);
            bottomView.setPadding(bars.left, 0, bars.right, bars.bottom);
            // Returning CONSUMED stops the insets from reaching child views, so only these two
            // bars are padded.
            return WindowInsetsCompat.CONSUMED;
        });

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        // A camera (MODE_CAMERA) always gets two pages. Otherwise Q and newer get a third page for
        // background location, and older releases get only two.
        boolean whoWatchesAsk = AppSettings.getInstance(this).getIAm() == AppSettings.MODE_CAMERA;
        // For example, a non-camera device on Q or newer gets 3 pages, ending with the background
        // permission page, while a camera on any release gets 2.
        if (whoWatchesAsk) {
            num_pages = 2;
        }  else {
            num_pages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 3 : 2;
        }

        // setup viewPager and adapter
        mPager = findViewById(ViewIds.location_permission_viewpager);
        // Must come after num_pages is set, because getItemCount reads it when the pager asks for
        // its size.
        FragmentStateAdapter mPagerAdapter = new PermissionPagerAdapter(this);
        mPager.setAdapter(mPagerAdapter);

        //setup buttons

        btnLeft = findViewById(ViewIds.location_permission_button_left);
        btnRight = findViewById(ViewIds.location_permission_button_right);

        //setup dots
        LinearLayout dotslayout = findViewById(ViewIds.location_permission_dots);
        // One dot per page; refreshButtons indexes this array from 0 to num_pages - 1, so its
        // length must match the page count.
        dots = new ImageView[num_pages];

        for(int i = 0; i < num_pages; i++) {
            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are in pixels, not dp, so the spacing between dots differs with screen
            // density.
            layoutParams.setMargins(4, 0, 4, 0);
            dotslayout.addView(dots[i], layoutParams);
        }

        int pageItem;
        // Restores the page saved under the same "pageItem" key in onSaveInstanceState; on a fresh
        // start the pager stays on page 0.
        if (savedInstanceState != null) {
            pageItem = savedInstanceState.getInt("pageItem", 0);
            mPager.setCurrentItem(pageItem);
        }

        // The buttons and dots must already be found and built here, because refreshButtons
        // dereferences both.
        locationServicesOK = false;
        refreshButtons();

        // Back finishes the whole flow instead of moving to the previous page.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        clickedFinish();
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pageItem", mPager.getCurrentItem());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 44 is the code passed to startResolutionForResult in onLocationSettingsResult, so this
        // is the user's answer to the turn-on-location dialog.
        if (requestCode == 44) {
            if (resultCode == RESULT_OK) {
                locationSerivcesGranted();
            } else {
                Log2.rootTree.d("Result of location services settings is NO");
                setLocationServicesOK(false);
                showPermissionDenied();
            }
            refreshUI();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 42 comes from clickedFinePermission and 58 from clickedBackgroundPermission.
        if (requestCode == 42) {
            Log2.rootTree.d("Back from fine location permissions dialog");
            if (PermissionUtils.isPermissionAllResultsGranted(grantResults)) {
                Log2.rootTree.d("Fine location permissions granted by user");
                // A grant only clears the first step; the device location setting still has to be
                // checked before the flow moves on.
                checkLocationServices();
            } else {
                Log2.rootTree.e("Fine location permissions denied by user");
                showPermissionDenied();
            }
        } else if (requestCode == 58) {
            Log2.rootTree.d("Back from background location permissions dialog");
            if (PermissionUtils.isPermissionAllResultsGranted(grantResults)) {
                Log2.rootTree.d("Background location permissions granted by user");
                // Background permission is the last step of the three-page flow, so a grant ends
                // the activity.
                clickedFinish();
            } else {
                Log2.rootTree.e("Background location permissions denied by user");
                refreshUI();
                showPermissionDenied();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("+++ Resume");

        // Registered here and unregistered in onPause, so page changes refresh the buttons only
        // while the activity is in the foreground.
        mPager.registerOnPageChangeCallback(onPageChangeCallback);

        // Quietly re-checks the settings when the user returns, for example after turning location
        // on outside the app; unlike checkLocationServices, it only updates the flag and never
        // opens a resolution dialog.
        if (PermissionUtils.checkLocationPositionPermission(this)) {
            ArrayList<LocationRequest> locationRequests = new ArrayList<>();
            LocationRequest locationRequest = CameraUtils.getMonitorLocationRequest();
            // A null request leaves the list empty, and the settings request is still built and
            // checked.
            if (locationRequest != null) {
                locationRequests.add(locationRequest);
            }
            LocationServices.getSettingsClient(this).checkLocationSettings(new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build())
                    .addOnCompleteListener(this::onResumeSettingsResult);
        }
    }

    @Override
    public void onPause() {
        mPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        super.onPause();
    }

    // handle mViewPager changes
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            refreshButtons();
        }
    };

    // start async check if location is ON
    private void checkLocationServices() {
        // Without fine permission nothing is checked, and locationServicesOK keeps its current
        // value.
        if (!PermissionUtils.checkLocationPositionPermission(this)) {
            return;
        }

        ArrayList<LocationRequest> locationRequests = new ArrayList<>();
        LocationRequest locationRequest = CameraUtils.getMonitorLocationRequest();
        if (locationRequest != null) {
            locationRequests.add(locationRequest);
        }

        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build();

// check settings
        Task task = LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest);
        task.addOnCompleteListener(this::onLocationSettingsResult);
    }

    private void onResumeSettingsResult(Task task) {
        // Any failure, resolvable or not, just clears the flag, and the buttons on page 1 then
        // show No and Yes again.
        setLocationServicesOK(task.isSuccessful());
    }

    private void onLocationSettingsResult(Task task) {
        if (task.isSuccessful()) {
            locationSerivcesGranted();
        } else {
            Exception exception = task.getException();
            // Failures that cannot be resolved leave the flag unchanged and only refresh the UI
            // below; a failure to launch the resolution shows the denied snackbar.
            if (exception instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                Log2.rootTree.d("No location services settings, resolvable");
                try {
                    // The user's answer comes back through onActivityResult with code 44.
                    resolvable.startResolutionForResult(this, 44);
                } catch (Exception e) {
                    showPermissionDenied();
                }
            }
        }
        refreshUI();
    }

    private void locationSerivcesGranted() {
        // if WhoWatchesAsk, finish activity, because there is only two screens
        if (num_pages == 2) {
            clickedFinish();
        } else {
            // user agreed with turning location ON, just proceed to next page
            setLocationServicesOK(true);
            clickedNext();
        }
    }

    // WhoWatches - two pages:
    // - check fine permission, start asking ->
    // - check location services settings, finish activity
    //
    // Background locations - three pages:
    // - check fine permission, start asking ->
    // - check location services settings, ->
    // - ask for background permission
    //
    // After asking for permissions, finish activity.
    private void refreshButtons() {
        // Only pages 0, 1 and 2 are handled, which covers both possible page counts.
        int currentPage = mPager.getCurrentItem();

        // reset dots
        for (int i = 0; i < num_pages; i++) {
            dots[i].setImageResource(i == currentPage ? DrawableIds.intro_indicator_sel :
                    DrawableIds.intro_indicator_unsel);
        }

        switch (currentPage) {
            case 0:
                btnLeft.setVisibility(View.INVISIBLE);
                btnRight.setText(StringResources.location_permission_next);
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setOnClickListener(this::onNextClick);
                break;
            case 1:
                // For example, on page 1 with permission granted but location off, the buttons
                // read No and Yes; Yes requests fine permission again, and a grant then re-runs
                // the settings check.
                if (PermissionUtils.checkLocationPositionPermission(this) &&
                        locationServicesOK) {
                    btnLeft.setVisibility(View.INVISIBLE);
                    // if there would be only two pages, set Button to CANCEL
                    if (num_pages == 2) {
                        btnRight.setText(StringResources.cancel);
                        btnRight.setOnClickListener(this::onCancelClick);
                    } else {
                        btnRight.setText(StringResources.location_permission_next);
                        btnRight.setOnClickListener(this::onNextClick);
                    }
                } else {
                    btnLeft.setText(StringResources.location_permission_no);
                    btnLeft.setOnClickListener(this::onExitClick);
                    btnLeft.setVisibility(View.VISIBLE);
                    btnRight.setText(StringResources.location_permission_yes);
                    btnRight.setOnClickListener(this::onFinePermissionClick);
                }
                btnRight.setVisibility(View.VISIBLE);
                break;
            case 2:
                // If the earlier steps are not done, this page offers only Cancel, so background
                // permission can be requested only after fine permission and location services are
                // both in place.
                if (PermissionUtils.checkLocationPositionPermission(this) &&
                        locationServicesOK) {
                        if (PermissionUtils.checkLocationBackgroundPermission(this)) {
                            btnLeft.setVisibility(View.INVISIBLE);
                            btnRight.setText(StringResources.cancel);
                            btnRight.setOnClickListener(this::onCancelClick);
                        } else {
                            btnLeft.setText(StringResources.location_permission_no);
                            btnLeft.setOnClickListener(this::onExitClick);
                            btnLeft.setVisibility(View.VISIBLE);
                            btnRight.setText(StringResources.location_permission_yes);
                            btnRight.setOnClickListener(this::onBackgroundPermissionClick);
                        }
                }  else {
                    btnLeft.setVisibility(View.INVISIBLE);
                    btnRight.setText(StringResources.cancel);
                    btnRight.setOnClickListener(this::onCancelClick);
                }
                btnRight.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Also tells every attached LocationPermissionFragment to refresh, so page content follows the
     * same permission and settings state as the buttons.
     */
    private void refreshUI() {
        refreshButtons();

        // refreshing fragments
        List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
        for (Fragment fr : currentFragments) {
            if (fr instanceof LocationPermissionFragment) {
                ((LocationPermissionFragment)fr).refresh();
            }
        }
    }

    /**
     * Every change of the flag goes through here, so the buttons and fragments always follow it.
     */
    private void setLocationServicesOK(boolean locationServicesOK) {
        this.locationServicesOK = locationServicesOK;
        refreshUI();
    }

    private void clickedFinish() {
        finish();
    }

    private void clickedBackgroundPermission() {
        PermissionUtils.askLocationBackgroundPermission(this, 58);
    }

    private void clickedFinePermission() {
        PermissionUtils.askLocationPositionPermissions(this, 42);
    }

    private void showPermissionDenied() {
        // The snackbar is anchored to the bottom bar, and its action opens the help screen through
        // onLearnMoreClick.
        View view = findViewById(ViewIds.location_permission_bottom);
        Snackbar snackbar = Snackbar.make(view, view.
                        getResources().getText(StringResources.permission_location_denied),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(StringResources.learn_more, this::onLearnMoreClick);
        snackbar.show();
    }

    private void clickedNext() {
        // For example, with 3 pages on page 2, 2 + 1 is not below 3, so the pager stays where it
        // is.
        if (mPager.getCurrentItem() +1 < num_pages) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    public void clickedPrevious() {
        // Does nothing on the first page, so the index never goes below 0.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity and gets the page count
     * through the static getNumPages.
     */
    public static class PermissionPagerAdapter extends FragmentStateAdapter {

        public PermissionPagerAdapter(FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            Log2.rootTree.d("+++ creating fragment %d", position);
            // The page index alone decides which fragment is built, so fragment content must
            // follow the same page order as refreshButtons.
            return LocationPermissionFragment.create(position);
        }

        @Override
        public int getItemCount() {
            return getNumPages();
        }
    }

    public boolean isLocationServicesOK() {
        return locationServicesOK;
    }

    public static int getNumPages() {
        return num_pages;
    }

    // click handlers
    private void onNextClick(View view) {
        clickedNext();
    }

    private void onLearnMoreClick(View view) {
        // The help screen receives its title and text as string extras under these two keys.
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.helpTitle", getString(StringResources.location_permission_help_title));
        intent.putExtra("cz.renrotix.securitycamera.helpText", getString(StringResources.location_permission_help_text));
        startActivity(intent);
    }

    private void onBackClick(View view) {
        clickedFinish();
    }

    private void onCancelClick(View view) {
        clickedFinish();
    }

    private void onExitClick(View view) {
        clickedFinish();
    }

    private void onFinePermissionClick(View view) {
        clickedFinePermission();
    }

    private void onBackgroundPermissionClick(View view) {
        clickedBackgroundPermission();
    }

}
