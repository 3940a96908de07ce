/*
 * Binds one alert snapshot into a recycled list item made of an image, a motion-grid overlay and a
 * corner mark, and forwards taps to the AlertImageEvents callbacks. The full setData sizes the
 * image to the grid width or pager height, fills the grid with block data, loads the cached small
 * image or asks the events object to fetch it, and places the mark. The payload overload then
 * updates one piece once the adapter reports a change, and animateShowMark fades the mark in or
 * out.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import unnamed.AlertImageEvents;
import unnamed.CameraUtils;
import unnamed.DrawableIds;
import unnamed.Log2;
import unnamed.ViewIds;

public class AlertImageViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

    private final Context context;
    private final String cameraId;
    private final ImageView imageView;
    private final ImageView markView;
    private final AlertGrid alertGrid;
    private final AlertImageEvents events;

    public AlertImageViewHolder(Context context, View itemView, String cameraId, AlertImageEvents events) {
        super(itemView);
        Log2.rootTree.d("+++ creating AlertViewHolderImage");
        this.context = context;
        this.cameraId = cameraId;
        this.events = events;
        imageView = itemView.findViewById(ViewIds.alert_image_box_image);
        // Both handlers only forward to events; the long-press handler returns true so the press
        // is consumed.
        imageView.setOnClickListener(v -> onImageClick(events, v));
        imageView.setOnLongClickListener(v -> onImageLongClick(events, v));
        markView = itemView.findViewById(ViewIds.alert_image_box_mark);
        markView.setOnClickListener(v -> onImageMarkClick(events, v));
        alertGrid = itemView.findViewById(ViewIds.alert_image_box_grid);
        alertGrid.setGridMode(events.onGridModeRequest());

    }

    private static void onImageClick(AlertImageEvents events, View v) {
        events.onImageClick();
    }

    private static boolean onImageLongClick(AlertImageEvents events, View v) {
        events.onImageLongPress();
        return true;
    }

    private static void onImageMarkClick(AlertImageEvents events, View v) {
        events.onImageMarkClick();
    }

    /**
     * End action of the fade-out: it hides the mark and restores alpha 1 and a null tag so a later
     * fade-in starts from a known state, and it drops the hardware layer used only during the
     * animation.
     */
    private void resetMarkView() {
        markView.setTag(null);
        markView.setVisibility(View.INVISIBLE);
        markView.setAlpha(1.0f);
        markView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void disableMarkLayer() {
        markView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void applyMarkIcon() {
        markView.setImageResource(DrawableIds.ic_mark);
        markView.setTag(DrawableIds.ic_mark);
    }

    /**
     * Code 0 fades the mark out. Code 1 sets the single-mark icon and fades it in from alpha 0.
     * Code 2 shows the multi-mark icon, fades it in only if hidden, and swaps back to the
     * single-mark icon 2.5 s later. Any other value does nothing. Each fade gets a hardware layer
     * that is removed when it ends.
     */
    public void animateShowMark(int markTag) {
        switch (markTag) {
            case 0:
                markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                markView.animate()
                        .setDuration(150)
                        .alpha(0.0f)
                        .withEndAction(this::resetMarkView);
                break;
            case 1:
                applyMarkIcon();
                markView.setAlpha(0.0f);
                markView.setVisibility(View.VISIBLE);
                markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                markView.animate()
                        .setDuration(150)
                        .alpha(1.0f)
                        .withEndAction(this::disableMarkLayer);
                break;
            case 2:
                markView.setImageResource(DrawableIds.ic_multimark);
                markView.setTag(DrawableIds.ic_multimark);
                if (markView.getVisibility() == View.INVISIBLE) {
                    markView.setAlpha(0.0f);
                    markView.setVisibility(View.VISIBLE);
                    markView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    markView.animate()
                            .setDuration(150)
                            .alpha(1.0f)
                            .withEndAction(this::disableMarkLayer);
                }
                markView.postDelayed(this::applyMarkIcon, 2500);
                break;
        }
    }

    /**
     * The tag holds the drawable id set with the image, so callers compare against a drawable id,
     * not the 0/1/2 codes of animateShowMark; the result is false when no tag is set.
     */
    public boolean hasMarkTag(int tag) {
        Integer markTag = (Integer)markView.getTag();
        return markTag != null && markTag == tag;
    }

    public void setData(MotionSnapshot alertData) {
        Log2.rootTree.d("+++ setData for alarm %s, no payload", alertData.getId());

        final int srcW = alertData.getSmallImageSizeX();
        final int srcH = alertData.getSmallImageSizeY();
        final int gridW = events.onGridWidthRequest();
        final int gridH = events.onPagerHeightRequest();
        int visibleWidth; // final image width
        int visibleHeight; // final image height

        // Portrait images fill the pager height and landscape ones fill the grid width, keeping
        // the aspect ratio. A 240x320 image with gridH 1000 gets width round(1000/320*240) = 750,
        // and a 320x240 image with gridW 1080 gets height 810.
        if (AlertsActivity.isPortraitImage(srcW, srcH)) {
            visibleHeight = gridH;
            visibleWidth = Math.round(gridH / (float)srcH * srcW);
        } else {
            visibleWidth = gridW;
            visibleHeight = Math.round(gridW / (float)srcW * srcH);
        }

        // One centered params object is given to both the image and the grid, so the overlay
        // covers exactly the drawn image.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(visibleWidth, visibleHeight);
        fl.gravity = Gravity.CENTER;
        imageView.setLayoutParams(fl);
        alertGrid.setLayoutParams(fl);

        if (alertData.isMediaError()) {
            alertGrid.setAlarmData(null);
        } else {
            // The last argument is true when the small image is at least as wide as it is tall.
            AlertGrid.AlarmData alarmData = new AlertGrid.AlarmData(
                    alertData.getBlockCountX(),
                    alertData.getBlockCountY(),
                    alertData.getBlocksData(),
                    alertData.getAlarmValue(),
                    alertData.getSmallImageSizeX() >= alertData.getSmallImageSizeY());
            alertGrid.setAlarmData(alarmData);
        }

        // we are ready to load the small image locally
        File imageFile = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, alertData.getId());
        if (imageFile.exists()) {
            Log2.rootTree.d("Loading small alarm image locally: %s", alertData.getId());
            // Scale is reset because a recycled holder may still carry the half scale used for the
            // error icon.
            imageView.setScaleX(1.0f);
            imageView.setScaleY(1.0f);
            CameraUtils.loadImageFileIntoImageView(imageFile, imageView);
        } else {
            // initiate image load, see 'setData' with payload
            if (alertData.isMediaError()) {
                imageView.setScaleX(0.5f);
                imageView.setScaleY(0.5f);
                imageView.setImageResource(DrawableIds.ic_cloud_off);
            }
            // The outcome arrives later through the payload overload as "adapterImageReady" or
            // "adapterImageError".
            events.onSmallImageRequest(alertData);
        }

        // The mark sits 8 dp inside the top-left corner of the centered image. With gridW 1080 and
        // visibleWidth 750, the difference is halved in integer arithmetic to 165 and then 8 dp is
        // added. The params are reset only when a margin changed, which avoids a needless layout
        // pass.
        int imageLeftMargin = (int)((float)((gridW - visibleWidth) / 2) + CameraUtils.dpToPx(context, 8));
        int imageTopMargin = (int)((float)((gridH - visibleHeight) / 2) + CameraUtils.dpToPx(context, 8));
        FrameLayout.LayoutParams markLP = (FrameLayout.LayoutParams) markView.getLayoutParams();
        if (markLP.leftMargin != imageLeftMargin || markLP.topMargin != imageTopMargin) {
            markLP.leftMargin = imageLeftMargin;
            markLP.topMargin = imageTopMargin;
            markView.setLayoutParams(markLP);
        }
        markView.setVisibility(alertData.marked ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Partial rebind keyed by the adapter payload string; a payload not listed here leaves the
     * item untouched.
     */
    public void setData(MotionSnapshot alertData, String payload) {
        Log2.rootTree.d("+++ setData for alarm %1$s, payload %2$s", alertData.getId(), payload);

        if ("adapterImageReady".equals(payload)) {
            File imageFile = CameraUtils.getMonAlarmImageSCacheFile(context, cameraId, alertData.getId());
            // If the cache file is still absent, nothing changes and the current drawable stays.
            if (imageFile.exists()) {
                Log2.rootTree.d("Loading small alarm image locally %1$s from file %2$s", alertData.getId(), imageFile.getPath());
                imageView.setScaleX(1.0f);
                imageView.setScaleY(1.0f);
                CameraUtils.loadImageFileIntoImageView(imageFile, imageView);
            }
        } else if ("adapterImageError".equals(payload)) {
            imageView.setScaleX(0.5f);
            imageView.setScaleY(0.5f);
            imageView.setImageResource(DrawableIds.ic_cloud_off);
            // Clearing the alarm data removes the block overlay, as a media error does in the full
            // bind.
            alertGrid.setAlarmData(null);
        } else if ("adapterUpdateGrid".equals(payload)) {
            alertGrid.setGridMode(events.onGridModeRequest());
        } else if ("adapterUpdateMark".equals(payload)) {
            markView.setVisibility(alertData.marked ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
