/*
 * Base fragment for alert previews shown inside AlertsActivity. onAttach takes the activity as the
 * PreviewHost, then onCreate pulls the alert list and camera settings from it, reads camera id,
 * owner id and shared flag from the arguments, and restores the immersive flag and selected media
 * key across recreation. Subclasses supply the shadow, controls and button views that setImmersive
 * and the enable helpers act on. The abstract media callbacks and the empty dialog and permission
 * hooks let the activity pass results in.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;

import unnamed.AlarmViewPreferences;
import unnamed.BaseCameraSettings;
import unnamed.Log2;
import unnamed.NamedItem;
import unnamed.PreviewHost;

import cz.renrotix.securitycamera.common.AppSettings;

public abstract class BaseAlertPreviewFragment extends Fragment {
    final static String IMMERSIVE = "immersive";
    final static String DOWNLOAD_MEDIA_SELECTION = "downloadMediaSelection";
    final static String BOX_ID = "boxId";


    AlertsActivity mActivity;
    AppSettings gNotifier;
    PreviewHost previewEvents;
    Handler handler;

    BaseCameraSettings cameraData;
    List<NamedItem> data;

    boolean sliderCanMove;
    boolean viewCreated;
    boolean isShared;
    boolean immersive;
    String cameraId;
    String ownerId;

    String saveMediaSelectedKey;
    int gridMode;

    Toast exportToast;
    String exportInProgress;

    ViewGroup controlsLayout;
    View topShadow;
    View bottomShadow;

    ImageButton saveButton;
    ImageButton shareButton;
    ImageButton deleteButton;

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log2.rootTree.d("onAttach");
        // Throws if the host is not an AlertsActivity; this must run before onCreate, which reads
        // previewEvents.
        mActivity = (AlertsActivity) requireActivity();
        previewEvents = mActivity;
        mActivity.onPreviewSystemBarsRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.rootTree.d("onCreate");
        // Without arguments the method returns before any field is set, so data, cameraData,
        // handler and the rest keep their defaults.
        if (getArguments() == null) {
            return;
        }
        data = previewEvents.onPreviewRequestData();
        cameraData = previewEvents.onPreviewRequestCameraData();
        gNotifier = AppSettings.getInstance(getContext());
        cameraId = getArguments().getString("cz.renrotix.securitycamera.cameraId");
        ownerId = getArguments().getString("cz.renrotix.securitycamera.ownerId");
        isShared = getArguments().getBoolean("cz.renrotix.securitycamera.cameraIsShared");
        if (savedInstanceState == null) {
            immersive = false;
            saveMediaSelectedKey = null;
        } else {
            immersive = savedInstanceState.getBoolean(IMMERSIVE);
            saveMediaSelectedKey = savedInstanceState.getString(DOWNLOAD_MEDIA_SELECTION);
        }
        sliderCanMove = true;
        gridMode = AlarmViewPreferences.getAlarmGridMode(mActivity);
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IMMERSIVE, immersive);
        outState.putString(DOWNLOAD_MEDIA_SELECTION, saveMediaSelectedKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("onStart");
        // Reapplies the immersive system bars after a restore when the saved flag was set.
        if (immersive) {
            previewEvents.onImmersiveSystemBarsRequest(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared here so callers of isViewCreated can tell the views are gone.
        viewCreated = false;
        super.onDestroyView();
    }

    public void closeSelf() {
        previewEvents.onPreviewCloseRequest();
    }

    public void setImmersive(boolean immersive) {
        // Until all three views exist the call is ignored, and the immersive flag is not stored
        // either.
        if (topShadow == null || bottomShadow == null || controlsLayout == null) {
            return;
        }

        this.immersive = immersive;
        topShadow.setVisibility(this.immersive ? View.INVISIBLE : View.VISIBLE);
        bottomShadow.setVisibility(this.immersive ? View.INVISIBLE : View.VISIBLE);
        controlsLayout.setVisibility(this.immersive ? View.INVISIBLE : View.VISIBLE);
    }

    public void enableButton(View button, boolean enable) {
        if (button == null) {
            return;
        }
        button.setEnabled(enable);
        // Disabled buttons are dimmed to 40% opacity; a null button is skipped.
        button.setAlpha(enable ? 1f : 0.4f);
    }

    public void enableDeleteButton(boolean enable) {
        // Delete stays disabled for shared cameras, whatever the argument.
        enableButton(deleteButton, enable && !isShared);
    }

    public void enableSaveButton(boolean enable) {
        // Save and share stay disabled while exportInProgress is non-null.
        enableButton(saveButton,enable && exportInProgress == null);
    }

    public void enableShareButton(boolean enable) {
        enableButton(shareButton,enable && exportInProgress == null);
    }

    public int findAdapterBox(String alarmId) {
        // Binary search needs data sorted in the order NamedItem uses when compared with an id.
        // The result is the index when found and negative otherwise, and -1 when data is null.
        return data == null ? -1 : Collections.binarySearch(data, alarmId);
    }

    public abstract void onIncomingMediaFile(int destination, String file);

    public abstract void onMediaFileError(int destination, String file);

    public abstract void onBackPressed();

    /**
     * Empty default; subclasses override this and the hooks below to receive results.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onDialogOkResult(int requestCode) {

    }

    public void onBasicListDialogAction(int requestCode, int checked, int listDialogCode, String key) {

    }

}
