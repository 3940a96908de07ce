/*
 * Supplies ViewPager pages that each show one alarm's small cached image with a motion grid laid
 * over it. instantiateItem builds a page through createView. createView loads the image from the
 * local cache or asks the listener to fetch it, fills the page's AlertGrid from the alarm's block
 * data, and hooks up size, zoom and click callbacks. The grid field is shared by all pages, so
 * each callback points it back at its own page's grid before applyImageSize or applyZoomChanged
 * uses it. Each page is tagged with its alarm id, which getItemPosition reads back when the pager
 * refreshes.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cz.renrotix.securitycamera.utils.TouchImageView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import unnamed.CameraUtils;
import unnamed.LayoutRes;
import unnamed.Log2;
import unnamed.AlarmsChangeListener;
import unnamed.ViewIds;
import androidx.viewpager.widget.PagerAdapter;

public class AlarmPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * createView and loadSmallImage index this list by page position, so every position the pager
     * asks for must be within its size.
     */
    private final List<MotionSnapshot> alarms;
    private final AlarmsChangeListener events;
    private final String cameraId;
    private final int gridMode;
    /**
     * Grid of the page most recently worked on; every createView and every page callback
     * overwrites it before use.
     */
    private AlertGrid grid;

    public AlarmPagerAdapter(Context context, List<MotionSnapshot> alarms, String cameraId, String camTitle, int gridMode, AlarmsChangeListener events) {
        this.context = context;
        this.cameraId = cameraId;
        this.alarms = alarms;
        this.gridMode = gridMode;
        this.events = events;
        Log2.rootTree.d("Adapter created");
    }

    /**
     * Static forwarders that let code outside the class reach the private size, click and zoom
     * handlers.
     */
    public static void invokeApplyImageSize(AlarmPagerAdapter adapter, TouchImageView alertPreviewImage, int smallImageSizeX, int smallImageSizeY) {
        adapter.applyImageSize(alertPreviewImage, smallImageSizeX, smallImageSizeY);
    }

    public static void invokeNotifyClick(AlarmPagerAdapter adapter, View v) {
        adapter.notifyClick(v);
    }

    public static void invokeApplyZoomChanged(AlarmPagerAdapter adapter, boolean zoomed) {
        adapter.applyZoomChanged(zoomed);
    }

    /**
     * Fits the grid to the part of the view the scaled image covers. With a 1000x500 view and a
     * 640x480 image, 500*640 <= 1000*480, so the height stays 500 and the width becomes
     * 640*500/480 = 666 by integer division, giving a 666x500 grid.
     */
    private void applyImageSize(TouchImageView alertPreviewImage, int smallImageSizeX, int smallImageSizeY) {
        // size the grid to the area the image actually occupies inside the view
        int imageDisplayPosY = alertPreviewImage.getHeight(), imageDisplayPosX = alertPreviewImage.getWidth();
        if (imageDisplayPosY*smallImageSizeX <= imageDisplayPosX*smallImageSizeY) {
            // image fits the view height => compute its displayed width
            imageDisplayPosX = smallImageSizeX*imageDisplayPosY/smallImageSizeY;
        } else {
            // image fits the view width => compute its displayed height
            imageDisplayPosY = smallImageSizeY*imageDisplayPosX/smallImageSizeX;
        }
        // The cast requires the grid's parent in the inflated page layout to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) grid.getLayoutParams();
        layoutParams.width = imageDisplayPosX;
        layoutParams.height = imageDisplayPosY;
        grid.setLayoutParams(layoutParams);
        grid.setVisibility(View.VISIBLE);
    }

    /**
     * The grid is sized for the unzoomed image, so it is hidden while zoomed and shown again when
     * zoom ends; the listener is told in both cases.
     */
    private void applyZoomChanged(boolean zoomed) {
        grid.setVisibility(zoomed ? View.INVISIBLE : View.VISIBLE);
        if (events != null) {
            events.onZoomed(zoomed);
        }
    }

    private FrameLayout createView(ViewGroup container, int position) {
        MotionSnapshot alertData = alarms.get(position);
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        FrameLayout tilePreviewLayout = (FrameLayout) layoutInflater.inflate(LayoutRes.fragment_page_preview, container, false);
        final TouchImageView alert_preview_image = tilePreviewLayout.findViewById(ViewIds.alert_preview_image);
        loadSmallImage(alert_preview_image, position);

        // Each page's size and zoom callbacks point the shared grid field at that page's grid
        // before acting on it.
        final AlertGrid pageGrid = tilePreviewLayout.findViewById(ViewIds.alert_preview_grid);
        grid = pageGrid;

        grid.setGridMode(gridMode);
        // On a media error the grid gets no alarm data. Otherwise it gets the block counts, block
        // values and alarm value, with the last flag true when the small image is at least as wide
        // as it is tall.
        if (alertData.isMediaError()) {
            grid.setAlarmData(null);
        } else {
            AlertGrid.AlarmData aData = new AlertGrid.AlarmData(alertData.getBlockCountX(), alertData.getBlockCountY(), alertData.getBlocksData(),
                    alertData.getAlarmValue(), alertData.getSmallImageSizeX() >= alertData.getSmallImageSizeY());
            grid.setAlarmData(aData);
        }
        // Posted so the size is computed after the page has been added and laid out, when the
        // image view reports its real width and height.
        alert_preview_image.post(() -> {
            grid = pageGrid;
            applyImageSize(
                alert_preview_image,
                alertData.getSmallImageSizeX(),
                alertData.getSmallImageSizeY());
        });
        alert_preview_image.setOnZoomChangedListener(zoomed -> {
            grid = pageGrid;
            applyZoomChanged(zoomed);
        });
        // Clicks only trigger the listener's onClick; the clicked view is not passed on.
        alert_preview_image.setOnClickListener(this::notifyClick);
        return tilePreviewLayout;
    }

    private void notifyClick(View v) {
        if (events != null) {
            events.onClick();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log2.rootTree.d("Destroying frame %s", position);
        FrameLayout layout = (FrameLayout)object;
        container.removeView(layout);
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The tag is the alarm id set in instantiateItem; -2 equals PagerAdapter.POSITION_NONE,
        // which makes the pager drop the page.
        FrameLayout view = (FrameLayout) object;
        int index = Collections.binarySearch(alarms, view.getTag().toString());
        if (index >= 0) {
            return index;
        } else {
            return -2; // item is no longer present
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log2.rootTree.d("Creating frame %s", position);
        View view = createView(container, position);
        // Tagging the page with the alarm id lets getItemPosition match it back to its alarm
        // later.
        view.setTag(alarms.get(position).getId());
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity check is
        // enough.
        return view == object;
    }

    /**
     * Shows the cached small image for the alarm at position and reports it as loaded. With no
     * cache file it only calls onMediaFileRequest with 3 and the alarm, leaving the view
     * unchanged; with no listener nothing happens.
     */
    public void loadSmallImage(final TouchImageView alertPreviewImage, int position) {
        MediaRecord alarmData = alarms.get(position);
        String alarmId = alarmData.getId();
        File sCacheFile = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, alarmId);
        if (sCacheFile.exists()) {
            // small image file exists locally => display it into ImageView
            Log2.rootTree.d("Loading small alarm image locally: %s", alarmId);
            // reset the zoom left from the previous image
            alertPreviewImage.setScaleX(1.0f);
            alertPreviewImage.setScaleY(1.0f);
            alertPreviewImage.setRotation(0.0f);
            CameraUtils.loadImageFileIntoImageView(sCacheFile, alertPreviewImage);
            if (events != null) {
                events.onSmallImageLoaded(position);
            }
        } else if (events != null) {
            events.onMediaFileRequest(3, alarmData);
        }
    }
}
