/*
 * Binds one camera's data to a list item that shows its latest preview image, battery and status
 * icons, quick-action buttons and a status box for off, offline, update and permission cases. The
 * full setData stores the camera state in fields, loads or requests the preview image, then
 * refreshes icons, the alert badge and buttons. The payload setData refreshes one part and reuses
 * cameraId, so a full call must come first. Touches on the preview feed a GestureDetector whose
 * horizontal swipe or centred hold plays a pulse, then reports power off or power on to the
 * listener.
 */
package cz.renrotix.securitycamera.monitor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.utils.BoxCameraOff;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import unnamed.AppConfig;
import unnamed.AppNotifications;
import unnamed.BaseCameraSettings;
import unnamed.CameraBoxListener;
import unnamed.CameraSettingsManager;
import unnamed.CameraUtils;
import unnamed.DeviceInfo;
import unnamed.DrawableIds;
import unnamed.LiveFeedUtils;
import unnamed.Log2;
import unnamed.ResourceIds3;
import unnamed.StringResources;
import unnamed.ViewIds;

/**
 * Item holder class for every Camera box hosting:<BR/>
 * - hot image<BR/>
 * - quick access buttons<BR/>
 * - "low battery" alert<BR/>
 * 
 */
public class CameraBoxViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Used for resources and shared preferences and, when it is an Activity, for posting decoded
	 * bitmaps back to the UI thread; with any other Context type, images are not loaded from file.
	 */
	protected Context context;

	/**
	 * Receives every user action and data request from this box: clicks, power gestures, preview
	 * image requests and available-update lookups.
	 */
	private final CameraBoxListener events;
	/**
	 * Item currently bound; click lambdas read it at click time, and the first-setup cache load
	 * compares against it so a bitmap decoded after the holder was rebound is dropped.
	 */
	private CameraItem monitorDataBox;
	
	/**
	 * Snapshot of the camera state copied from the bound item on each setData call; the gesture
	 * and animation listeners read these fields instead of the item.
	 */
	private boolean isOn;
	private boolean isOnline;
	private boolean isShared;
	/**
	 * Key for this camera's state preferences and cached preview file; only the full setData sets
	 * it.
	 */
	private String cameraId;
	private String cameraName;	
	/**
	 * Camera app code: zero or less skips the unsupported-version check, below 135 gets the simple
	 * offline/off box, and 211 or above reads the available version from the camera status.
	 */
	private int cameraAppCodeVersion;
	private boolean isAppTerminated;

	// Preview    
    @NonNull private final ImageView hotImageView;

    // Buttons
    private final ImageButton videoButton;
    private final ImageButton alertsButton;
    private final ImageButton powerOnButton;
    private final ImageButton settingsButton;
    /**
     * True while the settings icon should keep spinning; the drawable's end callback restarts it
     * only while this stays true.
     */
    private boolean settingsSpinning;
    /**
     * Can be null when the vector drawable cannot be created; the button then keeps its layout
     * image.
     */
    private final AnimatedVectorDrawableCompat animatedSettingsDrawable;
    
    // Texts
    @NonNull private final TextView sharedByView;
    @NonNull private final TextView nameView;
    /**
     * Badge with the unseen alert count, hidden when there are none.
     */
    @NonNull private final TextView alertsCountView;
    /**
     * Spot coloured primary when the camera is on and online and alert-coloured otherwise.
     */
    @NonNull private final View onSpot;
    /**
     * Shows the age of the preview image, or a blank string when its timestamp or offset is
     * missing or unparsable.
     */
    @NonNull private final TextView descriptionView;

    // Timestamp of the hot image being loaded
    private String loadingHotImage;

    // Intentionally empty
    private void checkIncomingHotImage(String hotImageTs, String cameraId, String loadingHotImage,
                                       String loggedMsg, int callNumber, boolean isOn, int battLevel,
                                       float imgWidth, float imgHeight) {
    }
    
	// Gestures on preview
	@NonNull private final GestureDetector gestureDetector;
    
    // === Gesture listener for scrolling ======================================
    
    private boolean scrolling = false;
    /**
     * Set from the start of the pulse until the fade-out reaches near zero alpha; while set,
     * lifting the finger does not hide the power icon, so the fade can finish.
     */
    private boolean scrollingAnim = false;
    /**
     * Set once the pulse has run, so later scroll events of the same touch are ignored until
     * ACTION_UP or ACTION_CANCEL resets it.
     */
    private boolean scrollEventFired = false;
    private boolean scrollWaiting = false;
    /**
     * True while a delayed pulse is pending because the finger stays in the centre zone of the
     * preview.
     */
    private boolean scrollInCenter;

    // === Power off swipe indicator ===========================================
    
    private ImageView imgPowerOff;
    /**
     * Translucent backdrop behind the power icon during a swipe; hidden with INVISIBLE rather than
     * GONE.
     */
    private View imgPowerOffBck;
    
    // === Offline and power off cases =========================================
    
    @NonNull private final BoxCameraOff boxCameraOff;

	
    /**
     * Looks up all child views once, wires button clicks to the listener and sets up touch
     * handling; the click lambdas pass monitorDataBox, which is null until setData has run.
     */
    public CameraBoxViewHolder(Context context, View view, final CameraBoxListener events) {
        super(view);
		this.context = context; 
        this.events = events;
        
        Log2.rootTree.d("Creating camera box");
		
		// Turn off 
		imgPowerOff = view.findViewById(ViewIds.mon_img_turn_off);
		imgPowerOff = view.findViewById(ViewIds.mon_img_turn_off);
		imgPowerOffBck = view.findViewById(ViewIds.mon_img_turn_off_bck);
		
		hotImageView = view.findViewById(ViewIds.mon_hot_image);
		
		// Buttons 
		videoButton = view.findViewById(ViewIds.monitor_btn_video);
		// Each button forwards the item bound at click time, not at construction time.
		videoButton.setOnClickListener((v) -> events.onVideoClick(monitorDataBox));
		alertsButton = view.findViewById(ViewIds.monitor_btn_alerts);
		alertsButton.setOnClickListener((v) -> events.onAlertsClick(monitorDataBox));
		powerOnButton = view.findViewById(ViewIds.monitor_btn_power_on);
		powerOnButton.setOnClickListener((v) -> events.onPowerOnClick(monitorDataBox));
		settingsButton = view.findViewById(ViewIds.monitor_btn_setting);
		settingsButton.setOnClickListener((v) -> events.onSettingsClick(monitorDataBox));
		settingsSpinning = false;
		// The settings icon loops by restarting itself: when a run ends and settingsSpinning is
		// still true, settingsAnimStart is posted to the button for another run.
		animatedSettingsDrawable = AnimatedVectorDrawableCompat.create(context, DrawableIds.ic_settings_rot_anim);
        if (animatedSettingsDrawable != null) {
        	settingsButton.setImageDrawable(animatedSettingsDrawable);
        	animatedSettingsDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
        	    @Override
        	    public void onAnimationEnd(Drawable drawable) {
        	    	// The restart is posted to the button's queue instead of started inside the
        	    	// callback; updateItems removes this pending post when spinning stops.
        	    	if (settingsSpinning) settingsButton.post(settingsAnimStart);
        	    }
        	});
        }
		
		// Alerts count overlays
		sharedByView = view.findViewById(ViewIds.mon_shared_by);
		nameView = view.findViewById(ViewIds.monitor_device_name);
		alertsCountView = view.findViewById(ViewIds.monitor_alerts_count);
		onSpot = view.findViewById(ViewIds.mon_online_spot);
		descriptionView = view.findViewById(ViewIds.monitor_image_time);
		// Null means no preview timestamp has been taken yet, so the first setData treats the
		// image as new.
		loadingHotImage = null;
		
		// The detector gets every touch after the cleanup below; its onDown returns true so later
		// scroll and tap events reach it.
		gestureDetector = new GestureDetector(context, new PreviewGestureListener());
		hotImageView.setOnTouchListener((v, event) -> {
		    int ma = event.getAction();
            // On lift or cancel the swipe state is reset before the detector sees the event: the
            // pending centred-hold pulse is removed, the parent may intercept again, and the power
            // icon is hidden unless its pulse or fade is still running.
            if(ma == MotionEvent.ACTION_UP || ma == MotionEvent.ACTION_CANCEL) {
                if(scrollInCenter) {
                    hotImageView.removeCallbacks(turnOffPressAnim);
                    scrollInCenter = false;
                }
                // onScroll disabled parent interception when the swipe started; this lets the list
                // scroll again.
                if(scrolling) hotImageView.getParent().requestDisallowInterceptTouchEvent(false);
                
                if(scrolling && !scrollingAnim) {
                    imgPowerOff.setVisibility(View.GONE);
                    imgPowerOffBck.setVisibility(View.INVISIBLE);
                }
                scrolling = false;
                scrollEventFired = false;
                scrollWaiting = false;
            }
            return gestureDetector.onTouchEvent(event);
		});

		// Status box over the preview; updateItems picks its mode, and its second-line click is
		// handled only in update-available mode.
		boxCameraOff = view.findViewById(ViewIds.mon_camera_off_box);
		boxCameraOff.setOnLine2ClickListener((v) -> {
            // Tapping the second line in update-available mode stores the offered version as
            // ignored for this camera, so isCameraAppBehindVersion returns false for that version
            // later, then hides the box. Missing data or an empty version still hides the box
            // without storing anything.
            if (boxCameraOff.getMode() == BoxCameraOff.Mode.UPDATE_AVAILABLE) {
                BaseBundle data = boxCameraOff.getData();
                String version;
                if (data != null) {
                    version = data.getString("availableAppVersion", "");
                    if (!version.isEmpty()) {
                        storeIgnoreAppUpdateForVersion(version);
                    }
                }
                boxCameraOff.setMode(BoxCameraOff.Mode.GONE);
			}
		});
	}
    
    /**
     * Checks whether the camera app is behind the available app version.
     * Versions are dot-separated and compared up to the minor number.
     * @param camData camera data with the reported app version
     * @param availableAppVer available app version
     * @param availableAppVerSince time since the available version is known
     * @return true if the camera major version is lower or its minor version is at least 2 versions behind
     */
	private boolean isCameraAppBehindVersion(BaseCameraSettings camData, String availableAppVer, long availableAppVerSince) {
	    // A null version, a version known for under 7 days, a camera without an "appVer" status,
	    // or a version the user chose to ignore all give false before any parsing.
	    if (availableAppVer == null) {
	        return false;
	    }
	    // The prompt waits until the available version has been known for at least 7 days, as
	    // counted by CameraUtils.getDifferenceInDays from availableAppVerSince.
	    long daysFromLastCheck = CameraUtils.getDifferenceInDays(availableAppVerSince, System.currentTimeMillis());
	    if (daysFromLastCheck < 7) {
	        return false;
	    }
	    String cameraVersion = camData.getStatusString("appVer");
        if (cameraVersion == null) {
            return false;
        }
        if (isIgnoredAppUpdateForVersion(availableAppVer)) {
            return false;
        }
	    try {
	        // split takes a regex, so the dot is escaped; "2.10.3" becomes ["2", "10", "3"] and
	        // only the first two parts are used.
	        String[] availableVersionParts = availableAppVer.split("\\.");
	        if (availableVersionParts.length < 2) {
                return false;
	        }
	        String[] cameraVersionParts = cameraVersion.split("\\.");
            if (cameraVersionParts.length < 2) {
                return false;
            }
            int availMajor = Integer.parseInt(availableVersionParts[0]);
            int availMinor = Integer.parseInt(availableVersionParts[1]);
            int devMajor = Integer.parseInt(cameraVersionParts[0]);
            int devMinor = Integer.parseInt(cameraVersionParts[1]);
            if (devMajor < availMajor) return true;
            // Example: available "2.10" and camera "2.8" have equal majors, and 8 + 2 = 10 <= 10,
            // so true; camera "2.9" gives 11 > 10 and false. Minors are compared whatever the
            // majors are.
            if ((devMinor + 2) <= availMinor) return true;
	    } catch (Exception e) {
            // A non-numeric part such as "2.x" throws NumberFormatException, which is logged, and
            // the method returns false.
            Log2.rootTree.e("Error comparing available version %1$s and camera version %2$s: %3$s", availableAppVer, cameraVersion, e.getMessage());
	    }
	    return false;
	}
	
	/**
	 * Reads the version stored by storeIgnoreAppUpdateForVersion; with nothing stored,
	 * ignoredVersion is null and equals returns false.
	 */
	private boolean isIgnoredAppUpdateForVersion(String version) {
	    SharedPreferences prefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
	    String ignoredVersion = prefs.getString("ignoreAppUpdate", null);
	    return version.equals(ignoredVersion);
	}
	
    // === Show battery levels =================================================
    
    private void showBatteryAndStatus(CameraItem data) {
        // The full icon set appears only when the camera is on and online; otherwise only a low
        // battery alert can show. The top bar shadow is visible only when at least one icon is
        // visible.
        BaseCameraSettings camData = data.getCameraData();

        View topbarShadow = itemView.findViewById(ViewIds.mon_topbar_shadow);;
        ImageView batteryIcon = itemView.findViewById(ViewIds.mon_batt_ic);
        TextView batteryPercentage = itemView.findViewById(ViewIds.mon_batt_perc);
        TextView batteryTemperature = itemView.findViewById(ViewIds.mon_batt_temp);
        TextView nospaceIndicator = itemView.findViewById(ViewIds.mon_low_storage_alert);
        ImageView camStatusIcon = itemView.findViewById(ViewIds.mon_home_ic);
        
        // Defaults to 50 when the status has no battery level, which is above every alert
        // threshold below.
        int batteryLevel = camData.getStatusInt("battLevel", 50);
	    DeviceInfo.BatteryState battScore = camData.getBattScore();
        if (isOn && isOnline) {
        	boolean areAnyIcons = false;
            if (battScore == DeviceInfo.BatteryState.FULL) {
                batteryIcon.setVisibility(View.GONE);
                batteryPercentage.setVisibility(View.GONE);
                batteryIcon.setImageResource(DrawableIds.ic_batt_charging_svg);
                areAnyIcons = false;
            } else {
                if (battScore == DeviceInfo.BatteryState.CHARGING) {
                    int img = DrawableIds.ic_batt_charging_svg;
                	// The first matching bound wins: level 45 fails <= 20 and <= 30 and stops at
                	// the 50 icon; levels above 90 keep the default charging icon.
                	if (batteryLevel <= 20) img = DrawableIds.ic_batt_charging20_svg;
                	else if (batteryLevel <= 30) img = DrawableIds.ic_batt_charging30_svg;
                	else if (batteryLevel <= 50) img = DrawableIds.ic_batt_charging50_svg;
                	else if (batteryLevel <= 60) img = DrawableIds.ic_batt_charging60_svg;
                	else if (batteryLevel <= 80) img = DrawableIds.ic_batt_charging80_svg;
                    else if (batteryLevel <= 90) img = DrawableIds.ic_batt_charging90_svg;
                    batteryIcon.setImageResource(img);
                    CameraUtils.setDrawableTint(context, batteryIcon, ResourceIds3.colorPrimaryDark);
                    batteryPercentage.setText(context.getString(StringResources.mon_batt_charging, Integer.valueOf(batteryLevel)));
                    batteryPercentage.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorPrimaryDark));
                    batteryPercentage.setVisibility(View.VISIBLE);
                    areAnyIcons = true;
                } else if (battScore == DeviceInfo.BatteryState.DISCHARGING) {
                	// Discharging icons use the same bounds, with the 100 icon for levels above
                	// 90.
                	int img = DrawableIds.ic_batt_discharg100_svg;
                	if (batteryLevel <= 20) img = DrawableIds.ic_batt_discharg20_svg;
                	else if (batteryLevel <= 30) img = DrawableIds.ic_batt_discharg30_svg;
                	else if (batteryLevel <= 50) img = DrawableIds.ic_batt_discharg50_svg;
                	else if (batteryLevel <= 60) img = DrawableIds.ic_batt_discharg60_svg;
                	else if (batteryLevel <= 80) img = DrawableIds.ic_batt_discharg80_svg;
                    else if (batteryLevel <= 90) img = DrawableIds.ic_batt_discharg90_svg;
                	batteryIcon.setImageResource(img);
                	CameraUtils.setDrawableTint(context, batteryIcon, ResourceIds3.colorAlert);
                	batteryPercentage.setText(context.getString(StringResources.mon_batt_discharging, Integer.valueOf(batteryLevel)));
                	batteryPercentage.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorAlert));
                	batteryPercentage.setVisibility(View.VISIBLE);
                	areAnyIcons = true;
                } else {
                	// An unknown battery state still counts as an icon, so the shadow appears.
                	int img = DrawableIds.ic_batt_unknown_svg;
                	batteryIcon.setImageResource(img);
                	CameraUtils.setDrawableTint(context, batteryIcon, ResourceIds3.colorAlert);
                	batteryPercentage.setVisibility(View.GONE);
                	areAnyIcons = true;
                }
                batteryIcon.setVisibility(View.VISIBLE);
            }

            // Show temperature
            if (camData.isShowBattTemp() && camData.getStatusInt("battTemp", Integer.MIN_VALUE) > Integer.MIN_VALUE) {
            	int batteryTemp = camData.getStatusInt("battTemp", Integer.MIN_VALUE);
            	batteryTemperature.setText(CameraUtils.getLocalTempString(context, batteryTemp));
            	batteryTemperature.setVisibility(View.VISIBLE);
            	int textColor = ResourceIds3.colorPrimaryDark;
            	// An overheat limit of -100 or less turns off the red highlight; otherwise a
            	// temperature at or above the limit is drawn in the alert colour.
            	if (batteryTemp >= camData.getOverheatTemp() && camData.getOverheatTemp() > -100) {
            		textColor = ResourceIds3.colorAlert;
            	}
            	batteryTemperature.setTextColor(ContextCompat.getColor(context, textColor));
            	// When the battery icon is hidden, as with a full battery, it is shown again
            	// tinted in the temperature colour to go with the temperature text.
            	if(batteryIcon.getVisibility() != View.VISIBLE) {
            	    CameraUtils.setDrawableTint(context, batteryIcon, textColor);
            	    batteryIcon.setVisibility(View.VISIBLE);
            	}
            	areAnyIcons = true;
            } else {
            	batteryTemperature.setVisibility(View.GONE);
            }
            
            // Show if has low storage
            LiveFeedUtils.BackupStorage mon = new LiveFeedUtils.BackupStorage(camData.getAlarmStorageStr());
            // The first character of "ls" is checked when mon.isGDrive() is false and the second
            // when it is true; a '1' there shows the low storage alert, and the default "00" shows
            // none.
            String ls = camData.getStatusString("ls", "00");
            boolean ns = !mon.isGDrive() && !ls.isEmpty() && ls.charAt(0) == '1'
                            || mon.isGDrive() && ls.length() >= 2 && ls.charAt(1) == '1';
            nospaceIndicator.setVisibility(ns ? View.VISIBLE : View.GONE);
            
            // Show camera status icon
            String[] statusVals = camData.getStatusUniValues();
            // Index 0 and index 1 of the status values both default to 0: a 2 at index 0 selects
            // the preview icon, while a 1 at index 0, a nonzero index 1 or bad health falls to the
            // stopped icon.
            int takePicStatus = BaseCameraSettings.getUniValueAsInt(statusVals, 0, 0);
            int curTakePictStatus = BaseCameraSettings.getUniValueAsInt(statusVals, 1, 0);
            if (takePicStatus == 2) {
            	camStatusIcon.setImageResource(DrawableIds.ic_cam_preview);
            	camStatusIcon.setVisibility(View.VISIBLE);
            	areAnyIcons = true;
            } else if (camData.isHealthOK() && takePicStatus != 1 && curTakePictStatus == 0) {
            	if (camData.isRtcBusy()) {
            		camStatusIcon.setImageResource(DrawableIds.ic_live_video);
            		camStatusIcon.setVisibility(View.VISIBLE);
            		areAnyIcons = true;
            	} else if (camData.isMotionTurnedOn()) {
            		// Motion cases in order: home detection with devices at home, then scheduler
            		// outside its active time, then daily motion limit reached, then the plain
            		// motion icon.
            		if (camData.isHomeDetection() && !camData.getAtHomeDevices().isEmpty()) {
	            		// Show it's camera at home only in owner's view 
	            		if (!data.isShared()) {
	                		camStatusIcon.setImageResource(DrawableIds.ic_home);
	            			camStatusIcon.setVisibility(View.VISIBLE);
	                		areAnyIcons = true;
		                } else {
	                		// Shared viewers get an empty invisible slot instead of the home icon.
	                		camStatusIcon.setVisibility(View.INVISIBLE);
		                }
	        		}
                    else if (camData.isSchedulerOn() && 
                            !CameraUtils.isCameraCurrentlyScheduled(
                                    camData.getUtcOffset(), 
                                    camData.getStatusLong("td", 0), 
                                    camData.getSettingsString("schedulerData"))) {
                        camStatusIcon.setImageResource(DrawableIds.ic_time);
                        camStatusIcon.setVisibility(View.VISIBLE);
                        areAnyIcons = true;
                    }
                    else if (camData.isMotionsDayLimitReached()) {
                        camStatusIcon.setImageResource(DrawableIds.ic_motions_limit_reached);
                        camStatusIcon.setVisibility(View.VISIBLE);
                        areAnyIcons = true;
                    }
	            	else {
                        camStatusIcon.setImageResource(DrawableIds.ic_movement_svg);
	        			camStatusIcon.setVisibility(View.VISIBLE);
	        			areAnyIcons = true;
	            	}
            	} else {
            		camStatusIcon.setVisibility(View.INVISIBLE);
            	}
            } else {
        		camStatusIcon.setImageResource(DrawableIds.ic_cam_stopped2);
            	camStatusIcon.setVisibility(View.VISIBLE);
            	areAnyIcons = true;
            }
            topbarShadow.setVisibility(areAnyIcons ? View.VISIBLE : View.INVISIBLE);
            // Returning here skips the hiding of temperature, storage and status icons at the end,
            // which applies only to the off or offline cases.
            return;
	    } else if (!isOnline & batteryLevel <= 20) {
        	// battery alert
	        batteryIcon.setImageResource(DrawableIds.ic_batt_discharg20_svg);
	        CameraUtils.setDrawableTint(context, batteryIcon, ResourceIds3.colorAlert);
	        batteryPercentage.setText(context.getString(StringResources.mon_batt_discharging, Integer.valueOf(batteryLevel)));
	        batteryPercentage.setTextColor(ContextCompat.getColor(context, ResourceIds3.colorAlert));
        	topbarShadow.setVisibility(View.VISIBLE);
	        batteryIcon.setVisibility(View.VISIBLE);
	        batteryPercentage.setVisibility(View.VISIBLE);
	    } else {
        	// no battery alert
        	topbarShadow.setVisibility(View.INVISIBLE);
	        batteryIcon.setVisibility(View.INVISIBLE);
        	batteryPercentage.setVisibility(View.INVISIBLE);
	    }
        // Off or offline cameras never show temperature, storage or status icons.
        batteryTemperature.setVisibility(View.GONE);
        nospaceIndicator.setVisibility(View.GONE);
        camStatusIcon.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Replaces any earlier ignored version under "ignoreAppUpdate" in this camera's state
     * preferences; apply writes asynchronously.
     */
    private void storeIgnoreAppUpdateForVersion(String version) {
        SharedPreferences prefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
        prefs.edit()
            .putString("ignoreAppUpdate", version)
            .apply();
    }

    private void updateAlertsButton(@NonNull String id) {
        // A positive unseen count tints the button with the alert colour and shows the number;
        // zero or less uses the normal tint and hides the badge.
        int newNots = AppNotifications.getCameraUnseen(context, id);
        int colorId = ResourceIds3.monBtnIcon;
        if (newNots > 0) {
            colorId = ResourceIds3.colorAlert;
        }
        alertsButton.setColorFilter(ContextCompat.getColor(context, colorId));
        if (newNots > 0) {
            alertsCountView.setText(String.valueOf(newNots));
            alertsCountView.setVisibility(View.VISIBLE);
        } else {
        	alertsCountView.setVisibility(View.GONE);
        }        
    }
    
    // === Sets date of hot image in format "X minutes ago" or "Y o'clock"
    
    private void updateHotImageDesc(@Nullable String hotImageTs, int utcOffset) {
        // Integer.MAX_VALUE is the "no offset" marker, the same default setData reads from
        // preferences; either missing value blanks the text.
        try {
            if (hotImageTs != null && utcOffset != Integer.MAX_VALUE) {
                Date imageDate = CameraUtils.timeStampToDate(hotImageTs);
                descriptionView.setText(CameraUtils.getBeforeSentence(context, imageDate, utcOffset));
            } else {
                Log2.rootTree.d("Cannot update timeStamp with null or utcOffset with wrong value ");
                descriptionView.setText(StringResources.space);
            }
        } catch (ParseException e) {
            // A timestamp that CameraUtils cannot parse also blanks the text instead of leaving a
            // stale age.
            descriptionView.setText(StringResources.space);
            Log2.rootTree.e(e, "Error parsing hot image timeStamp: %s", e.getMessage());
        }
    }

	// === Update items according to new data ==================================
	
    
    private void updateItems(CameraItem data) {
    	// Sets the spot colour, the visible quick buttons, the status box mode and its click
    	// action, and the settings spinner from the cached fields and the item.
    	BaseCameraSettings camData = data.getCameraData();
		
		// "op" defaults to 0; the off branch treats 2, or 0 on a camera SDK below Android S, as a
		// terminated app that can still be powered on.
		int operationState = camData.getStatusInt("op", 0);

		if (isOn && isOnline) {
			// Indicate operation by primary color			
			onSpot.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.colorPrimary));
			
			// Hide to gain space for videoButton
			powerOnButton.setVisibility(View.GONE);
			
			// Detect problems by status params
			String[] statusVals = camData.getStatusUniValues();
			int takePicStatus = BaseCameraSettings.getUniValueAsInt(statusVals, 0, 0);
            int vidStatusStatus = BaseCameraSettings.getUniValueAsInt(statusVals, 1, 0);
			int permissionStatus = BaseCameraSettings.getUniValueAsInt(statusVals, 2, 0);
			String availableAppVer;
			long availableAppVerSince;
            // Cameras at code 211 or above report the available version in status value 4 with no
            // known-since time; older ones ask the listener, falling back to this app's own
            // version name when the listener returns null.
            if (cameraAppCodeVersion >= 211) {
                availableAppVer = camData.getStatusUniValue(4);
                availableAppVerSince = 0;
            } else {
                availableAppVer = events.onAvailableUpdateNameRequest();
                if (availableAppVer != null) {
                    availableAppVerSince = events.onAvailableUpdateSinceRequest();
                } else {
                    availableAppVer = AppSettings.getInstance(context).getAppVersionName(null);
                    availableAppVerSince = 0;
                }
            }
			
			// Live video is offered only when health is OK and both status values are 0. Owners
			// always see the normal icon; shared viewers see the "off" icon when another user
			// holds the live session.
			if (camData.isHealthOK() && takePicStatus == 0 && vidStatusStatus == 0) {
				// If it's own monitor, show always, otherwise only if not occupied
				String videoUserId = camData.getRtcUserId();
				String userId = AppSettings.getInstance(context).getUserId();
				if (!data.isShared()) {
					videoButton.setImageResource(DrawableIds.ic_live_video);
				} else if (videoUserId != null && !videoUserId.equals(userId)) {
					// Show that videoButton is occupied 
					videoButton.setImageResource(DrawableIds.ic_live_video_off);
				} else {
					videoButton.setImageResource(DrawableIds.ic_live_video);
				}
				
				videoButton.setVisibility(View.VISIBLE);
			} else {
				videoButton.setVisibility(View.GONE);
			}
			
			// Show info box in case of needed update or missing permissions
			if(cameraAppCodeVersion > 0 && cameraAppCodeVersion < AppConfig.getInstance().UNSUPPORTED_CAMERA_VERSION()) {
				// The first matching case sets the box: unsupported version, app not on display,
				// missing essential permissions, then, unless the camera cannot be opened or video
				// status is 1, low memory, update available or nothing; otherwise the image sensor
				// message.
				boxCameraOff.setMode(BoxCameraOff.Mode.OLD_VERSION);
			} else if (takePicStatus == 1 || vidStatusStatus == 2) {
			    boxCameraOff.setMode(BoxCameraOff.Mode.APP_NOT_ON_DISPLAY);
			} else if ((permissionStatus & 0x1c) != 0) {
	            // Some of the essential permissions are missing
	            Bundle data1 = new Bundle(1);
                // The mask 0x1c tests the bits with values 4, 8 and 16; for example
                // permissionStatus 12 has 8 and 4 set, so the box shows and gets that raw value.
                data1.putInt("permissionMissing", permissionStatus);
			    boxCameraOff.setMode(BoxCameraOff.Mode.NO_ESSENTIAL_PERMISSIONS, data1);
			} else if (!"cant_open_cam".equals(camData.getHealth()) && vidStatusStatus != 1) {
	            // The third flag of "ls", compared with byte 1, selects the low memory mode; false
	            // is passed through to CameraUtils.
	            if (CameraUtils.isBooleanFeatureInString(
	                    camData.getStatusString("ls"), 
	                    2, (byte) 1, false)) {
	                boxCameraOff.setMode(BoxCameraOff.Mode.LOW_MEMORY_TAKE_PICTURES);
	            } else if (isCameraAppBehindVersion(camData, availableAppVer, availableAppVerSince)) {
                    // The bundle carries both versions; the second-line click set up in the
                    // constructor reads "availableAppVersion" from it.
                    Bundle data2 = new Bundle(1);
                    data2.putString("cameraAppVersion", camData.getStatusString("appVer"));
                    data2.putString("availableAppVersion", availableAppVer);
                    boxCameraOff.setMode(BoxCameraOff.Mode.UPDATE_AVAILABLE, data2);
	            } else {
                    boxCameraOff.setMode(BoxCameraOff.Mode.GONE);
	            }
			} else {
            	boxCameraOff.setMode(BoxCameraOff.Mode.IMAGE_SENSOR);
            }
			// In the on and online state, taps on the box itself do nothing.
			boxCameraOff.setOnClickListener(null);
		} else {
		    // Indicate operation by red color
			onSpot.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.colorAlert));
			// Off or offline: no live video, and the box mode is chosen in this order: unsupported
			// version, turning on with timeout, app code below 135, terminated app, on but
			// offline, then plain off.
			videoButton.setVisibility(View.GONE);
			
			// By app version, update is needed
            if(cameraAppCodeVersion > 0 && cameraAppCodeVersion < AppConfig.getInstance().UNSUPPORTED_CAMERA_VERSION()) {
                boxCameraOff.setMode(BoxCameraOff.Mode.OLD_VERSION);
                boxCameraOff.setOnClickListener(null);
            }
			// Turned on but still not connecting - no status updates so show turning on and timeout
			else if (data.isCameraTurningOn()) {
				// Example: with a timeout setting of 30000 and turning on 20000 ms ago, the
				// turning-on countdown is shown; at 31000 ms the box shows the failure mode and
				// the listener gets a timeout call.
				long turnedOnSince = System.currentTimeMillis() - data.getCameraTurningOnSince();
				
				// If it's turning on longer than the monitor timeout, show error
				if (turnedOnSince > AppConfig.getInstance().MONITOR_TIMEOUT_SETTING()) {
				    boxCameraOff.setMode(BoxCameraOff.Mode.CANNOT_ON);
					events.onPowerOnTimeout(data);
				} else {
					boxCameraOff.setModeTurningOn(data.getCameraTurningOnSince(), AppConfig.getInstance().MONITOR_TIMEOUT_SETTING());
				}
				boxCameraOff.setOnClickListener(null);
			}
			// By old code version, just enable synchronization via camera monitor
			else if (cameraAppCodeVersion < 135) {
				// Old apps where synch status doesn't exist, 
				// or were just synchronized but not turned on
            	boxCameraOff.setMode(camData.isOn() ? BoxCameraOff.Mode.OFFLINE : BoxCameraOff.Mode.OFF);
            	// For these old app codes a tap on the box asks to power on, for owners and shared
            	// viewers alike.
            	boxCameraOff.setOnClickListener((v) -> events.onPowerOnClick(data));
			}			
			// Application has been terminated
			else if (isAppTerminated) {
				boxCameraOff.setMode(BoxCameraOff.Mode.APP_TERMINATED);
				// Only owners can restart a terminated app from the box, and only when op is 2, or
				// op is 0 on a camera SDK below S; the power button below uses the same test.
				if (!data.isShared() && 
				        (operationState == 2 || 
				                operationState == 0 && camData.getSdkVersion() < Build.VERSION_CODES.S)) {
					// Only for OWN monitors
					boxCameraOff.setOnClickListener((v) -> events.onPowerOnClick(data));
				} else {
					boxCameraOff.setOnClickListener(null);
				}
			}
			// Offline but still do not got current status (during the time since is turned on)
			else if (isOn) {
            	boxCameraOff.setMode(BoxCameraOff.Mode.OFFLINE);
            	boxCameraOff.setOnClickListener((v) -> events.onPowerOnClick(data));				
			}
			// Turned off
			else {
			    boxCameraOff.setMode(BoxCameraOff.Mode.OFF);
				if (!data.isShared()) {
					// Only for OWN monitors
					boxCameraOff.setOnClickListener((v) -> events.onPowerOnClick(data));
				} else {
					boxCameraOff.setOnClickListener(null);					
				}
			}
			
			// Power on
			if (data.isShared()) {
				// Shared viewers never get the power button; owners get it unless the app is
				// terminated, in which case the same op and SDK test decides.
				powerOnButton.setVisibility(View.GONE);
			} else if (!isAppTerminated) {
				powerOnButton.setVisibility(View.VISIBLE);
			} else if (operationState == 2 || 
			        operationState == 0 && camData.getSdkVersion() < Build.VERSION_CODES.S) {
				powerOnButton.setVisibility(View.VISIBLE);
			} else {
				powerOnButton.setVisibility(View.GONE);
			}		
		}
		// Turn on/off setting button
		settingsButton.setEnabled(!data.isSettingRunning());
        // Starting only when spinning was off avoids restarting a run that is already looping;
        // stopping clears the flag so the end callback won't restart, and removes any queued
        // restart.
        if (data.isSettingRunning() && !settingsSpinning) {
    		animatedSettingsDrawable.start();
        	settingsSpinning = true;
        } else if (!data.isSettingRunning() && settingsSpinning) {
    		settingsSpinning = false;
        	settingsButton.removeCallbacks(settingsAnimStart);
        }
    }
    
	/**
	 * Posted by the drawable's end callback; checks the flag again because spinning may have
	 * stopped between posting and running.
	 */
	private final Runnable settingsAnimStart = new Runnable() {
		
		@Override
		public void run() {
			if (settingsSpinning) animatedSettingsDrawable.start();
		}
	};

	/**
	 * Scales the power icon to 70% around its centre and back, 125 ms each way with one reverse
	 * repeat, then the listener fires the power action. scrollEventFired blocks further onScroll
	 * handling until the touch ends, and scrollingAnim keeps ACTION_UP from hiding the icon
	 * mid-animation.
	 */
	private final Runnable turnOffPressAnim = () -> {
        scrollingAnim = true;
        scrollEventFired = true;
        Animation scale = new ScaleAnimation(1, 0.70f, 1, 0.70f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(125);
        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setAnimationListener(new TurnOffAnimationListener());
        imgPowerOff.startAnimation(scale);
    };
    
	/**
	 * Runs once the pulse finishes: an on and online camera sends a power-off swipe, any other
	 * state a power-on click, then both icons fade from 0.75 to 0 alpha over 500 ms.
	 */
	public class TurnOffAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (isOn && isOnline) {
                events.onPowerOffSwipe(monitorDataBox);
            } else {
                events.onPowerOnClick(monitorDataBox);                     
            }
            ValueAnimator fadeOut = ValueAnimator.ofFloat(0.75f, 0.00f);
            fadeOut.setDuration(500);
            fadeOut.addUpdateListener((a) -> {
        		float alphaF = (float) a.getAnimatedValue();
        		imgPowerOffBck.setAlpha(alphaF);
        		imgPowerOff.setAlpha(alphaF);
        		// The animator ends at 0, so this hides the icons and clears scrollingAnim at the
        		// end of the fade.
        		if (alphaF <= 0.01f) {
        		    scrollingAnim = false;
        			imgPowerOff.setVisibility(View.GONE);
        			imgPowerOffBck.setVisibility(View.INVISIBLE);
        		}
        	});
        	fadeOut.start();            
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
        
    }
    
    // === Data setup entry point ==============================================
    
    /**
     * Sets up the box with new camera data.<BR/>
     * 1. Sets up fields for cameraId and hotImageTs
     * 2. Setups alerts count 
     * 3. Setups status of device
     * 4. If there is changed cameraId or hotImageTs, starts update of hot image
     * 
     * @param data item data to display on Home screen camera monitor item
     */
    public void setData(CameraItem data) {
        
        // Items without camera data or an id are rejected before any field changes, so the holder
        // keeps showing its previous item.
        if (data == null || data.getCameraData() == null || data.getCameraId() == null) {
        	Log2.rootTree.e("Skipping setting null data to monitor data box");
        	return;
        }
        
        // **** Initialize new data settings in displayed box  ****
        
        boolean firstSetup = monitorDataBox != data;
        // firstSetup compares object identity, so any different CameraItem object, even one for
        // the same camera after recycling, counts as a first setup.
        monitorDataBox = data;
        BaseCameraSettings camData = data.getCameraData();
        cameraId = data.getCameraId();
        isOn = camData.isOn();
        isOnline = camData.isOnline();
        isShared = data.isShared();
        isAppTerminated = camData.isAppTerminated();
        // The name counts as changed on first setup too, so the preferences check at the end runs
        // at least once per bound item.
        boolean nameChanged = firstSetup || cameraName == null || !cameraName.equals(camData.getName());
        cameraName = camData.getName();
        cameraAppCodeVersion = camData.getAppCodeVersion();

        // **** Request update of hot image and update other items in preview *****
        
        if (!firstSetup && loadingHotImage != null && loadingHotImage.equals(camData.getHotImage())) {
            // Same item and same wanted timestamp: nothing is reloaded or requested.
            Log2.rootTree.d("+++ Same camera and already loaded/loading requested hot image %s", loadingHotImage);
        } else {
            // A new timestamp, or any first setup, replaces the remembered one and restarts
            // loading.
            loadingHotImage = camData.getHotImage();

            // indication of different image to be loaded
            // control if requested hot image Ts has been retrieved from server
            // after that point, display picture from cache and request update
            if (loadingHotImage == null || loadingHotImage.isEmpty()) {
                // manage situations where loadingHotImage comes null 
                Log2.rootTree.e("Hot image timestamp is null or empty");
                // A missing or empty timestamp shows the placeholder and requests nothing.
                setHotImagePicture(DrawableIds.img_camera_480x270);
            } else {
                // Timestamp has been retrieved from server
                // continue with retrieval of hot image from server
                try {
                    SharedPreferences prefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
                    // The preferences hold the timestamp and UTC offset of the last preview image
                    // saved for this camera; they decide whether a download is needed.
                    String lastHotImageTs = prefs.getString("hotImage", null);
                    int lastHotImageTZUtcOffset = prefs.getInt("utcOffset", Integer.MAX_VALUE);
                
                    if (firstSetup) {
                        // Try to load local downloaded hotImage
                        File hotImagePath = CameraUtils.getMonitorHotImageS(context, cameraId);
                        // On first setup the cached file, if present, is decoded off the UI thread
                        // and posted back only if this holder is still bound to the same item; a
                        // failed decode shows the placeholder under the same check.
                        if (hotImagePath.exists()) {
                            new Thread(() -> {
                                    Log2.rootTree.d("Loading hot image from cache for camera %s", cameraId);
                                    if (context != null && context instanceof Activity) {
                                        Activity activity = (Activity) context;
                                        try {
                                            Bitmap hotImage = BitmapFactory.decodeFile(hotImagePath.getAbsolutePath());
                                            if (hotImage == null) throw new SCException("Cached hot image cannot be decoded");
                                            activity.runOnUiThread(() -> { if (monitorDataBox == data) setHotImagePicture(hotImage); });
                                        } catch (Exception e) {
                                            Log2.rootTree.e("Error decoding file: %s", e.getMessage());
                                            // Show gray placeholder
                                            activity.runOnUiThread(() -> { if (monitorDataBox == data) setHotImagePicture(DrawableIds.img_camera_480x270); });
                                        }
                                    }
                            }).start();
                        } else {
                            Log2.rootTree.d("Hot image not found in cache for camera %s", cameraId);
                            // Set some gray placeholder while loading starts
                            setHotImagePicture(DrawableIds.img_camera_480x270);
                        }

                        // Set image away ago
                        if (lastHotImageTs != null && lastHotImageTZUtcOffset != Integer.MAX_VALUE) 
                            updateHotImageDesc(lastHotImageTs, lastHotImageTZUtcOffset);
                    }
                    
                    Log2.rootTree.d("+++ loadingHotImage=%1$s, lastHotImageTs=%2$s", loadingHotImage, lastHotImageTs);
                    
                    // Fire event to load new item
                    if (!loadingHotImage.equals(lastHotImageTs)) {
                        events.onHotImageRequest(data); 
                    }
                } catch (IOException e) {
                    // getMonitorHotImageS can throw IOException; the error is logged and the UI
                    // update below still runs.
                    Log2.rootTree.e("Error getting local hot imageS file: %s", e.getMessage());
                }
            }
        }
        
        // **** Update UI with new camera data **********

        showBatteryAndStatus(data);
                
        // Owner
        if (data.isShared()) {
            // Shared items show the owner's name; the user's own items hide this line.
            String sharedByStr = context.getString(StringResources.mon_shared_by, camData.getOwner());
        	sharedByView.setText(sharedByStr);
        	sharedByView.setVisibility(View.VISIBLE);
        } else {
            sharedByView.setVisibility(View.GONE);
        }

        // Device name
        nameView.setText(cameraName);
        // New alerts
        updateAlertsButton(cameraId);
        // On top of that update icons of quick access
        updateItems(data);
        
        // Rewrite changed name in local preferences
        if (nameChanged) {
            // The name is written only when it differs from the stored one, so a bind with an
            // unchanged name writes nothing.
            SharedPreferences prefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            String oldName = prefs.getString("camName", null);
            if (oldName == null || !oldName.equals(cameraName))
                prefs.edit().putString("camName", camData.getName()).apply();
        }
    }

    // Update only by hot image received (bitmap in argument)    
    private void setHotImagePicture(@Nullable Bitmap hotImage) {
        // A null bitmap leaves the current image in place.
        if (hotImage == null) return;
        // Images whose width-to-height ratio is below the second entry of
        // CameraSettingsManager.IMAGE_RATIOS use the portrait layout; a 480x640 image, for
        // example, has ratio 0.75.
        float picRatio = (float) hotImage.getWidth() / hotImage.getHeight();
        setHotImagePortrait(picRatio < CameraSettingsManager.IMAGE_RATIOS[1]);
        hotImageView.setImageBitmap(hotImage);
    }
    
    private void setHotImagePortrait(boolean isPortrait) {
        if (isPortrait) {
            // Portrait images get a 4:3 constraint ratio with height 0 so ConstraintLayout sizes
            // the height; landscape images drop the ratio and wrap their content.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) hotImageView.getLayoutParams();
            lp.dimensionRatio = "4:3";
            lp.height = 0;
        } else {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) hotImageView.getLayoutParams();
            lp.dimensionRatio = null;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
    
    // Update with a drawable resource (placeholder)
    private void setHotImagePicture(int imageId) {
        // Placeholders always use the landscape layout.
        setHotImagePortrait(false);
        hotImageView.setImageResource(imageId);
    }
    
    // Update when something happens in Data
    public void setData(CameraItem data, @Nullable Object payload) {
        
        // Unlike the full setData this leaves monitorDataBox, cameraId and isShared unchanged, so
        // the cached preview path below uses the id from the last full call.
        if (data == null || data.getCameraData() == null) {
            return;
        }
        
        BaseCameraSettings camData = data.getCameraData();
        isOn = camData.isOn();
        isOnline = camData.isOnline();
        isAppTerminated = camData.isAppTerminated();
        cameraName = camData.getName();
        cameraAppCodeVersion = camData.getAppCodeVersion();

        // Each payload selects one refresh, and "hotImageError" clears loadingHotImage so the next
        // full setData requests the image again even for the same timestamp. Every path then ends
        // in updateItems, except the hot image branch when it returns early.
        if ("updateImageDescription".equals(payload)) {
            updateHotImageDesc(camData.getHotImage(), camData.getUtcOffset());
        } else if ("updateAlertsButton".equals(payload)) {
        	updateAlertsButton(data.getCameraId());
        } else if ("updateOnlineStatus".equals(payload)) {
            // Nothing to do here, items are updated below
        } else if (payload instanceof MonitorActivity.HotImagePayload) {
            // New hot image is stored, load it from file
            MonitorActivity.HotImagePayload hotImagePayload = (MonitorActivity.HotImagePayload) payload;
            try {
                // Without an Activity there is no UI thread to post to, so the method returns
                // before updateItems.
                if (!(context instanceof Activity)) return; 
                Activity activity = (Activity) this.context;
                File hotImagePath = CameraUtils.getMonitorHotImageS(context, cameraId);
                String imagePath = hotImagePath.getAbsolutePath();
                // The saved file is decoded off the UI thread, then shown with a fade-in from 0.6
                // to full alpha over 350 ms and described with the payload's timestamp and offset.
                new Thread(() -> {
                        Bitmap bitmap = null;
                        try {
                            bitmap = BitmapFactory.decodeFile(imagePath);
                            if (bitmap == null) throw new SCException("Loaded hot image cannot be decoded");
                            final Bitmap hotImageBmp = bitmap; 
                            activity.runOnUiThread(() -> {
                                    setHotImagePicture(hotImageBmp);
                                    AlphaAnimation fAnim = new AlphaAnimation(0.6f, 1.00f);
                                    fAnim.setDuration(350);
                                    hotImageView.startAnimation(fAnim);
                                    updateHotImageDesc(hotImagePayload.hotImageTs(), hotImagePayload.utcOffset());
                            });
                            Log2.rootTree.d("Hot image loaded for camera %s", cameraId);
                        } catch (Exception e) {
                            // A failed decode is only logged; the current image stays.
                            Log2.rootTree.e("Error decoding file: %s", e.getMessage());
                        }
                }).start();
            } catch (IOException e) {
                Log2.rootTree.e("Error getting hot imageS: %s", e.getMessage());
                return;
            }
        } else if ("hotImageError".equals(payload)) {
            // Allow the hot image to be requested again
            loadingHotImage = null;
        }
        
        // Runs after the payload so buttons and the status box follow the refreshed on, online and
        // terminated flags.
        updateItems(data);
    }
    
    // === Gesture listener ====================================================
    
    public final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Swipe length, as a percent of the preview width, that counts as a full swipe.
         */
        private static final int PERCENT_TO_FULL = 65;

        @Override
        public boolean onDown(MotionEvent event) { 
            // Returning true claims the touch from the start; otherwise the detector would not
            // report the following scroll events.
            return true;
        }

        // Long press is passed to the listener        
        @Override
        public void onLongPress(MotionEvent event) {
            events.onPreviewLongClick();
        }

        // Scrolling for power off  
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Swipes are ignored while the camera is turning on, for shared cameras, for
            // terminated apps, and once a pulse has fired in this touch.
            if (boxCameraOff.getCurrentMode() != BoxCameraOff.Mode.TURNING_ON && !isShared && !isAppTerminated
                    && !scrollEventFired && !scrollWaiting) {
                float w = Math.abs(event1.getX() - event2.getX());
                float h = Math.abs(event1.getY() - event2.getY());

                // Start scrolling only for mostly horizontal moves
                if (!scrolling && h/w < 0.3f) {
                    // A swipe starts only when vertical travel is under 30% of horizontal travel,
                    // e.g. 100 px across and 20 px down gives 0.2; the parent is then kept from
                    // intercepting so the list does not scroll.
                    hotImageView.getParent().requestDisallowInterceptTouchEvent(true);
                    scrolling = true;
                }
                if (scrolling) {
                    // A finger between 42% and 58% of both the width and height is in the centre
                    // zone; entering it posts the pulse after 1000 ms and leaving it cancels the
                    // pulse.
                    float picToTouchRatioX = event2.getX() / hotImageView.getWidth() * 100f; 
                    float picToTouchRatioY = event2.getY() / hotImageView.getHeight() * 100f;
                    if (42 < picToTouchRatioX && picToTouchRatioX < 58 &&
                            42 < picToTouchRatioY && picToTouchRatioY < 58) {
                        if (!scrollInCenter){
                            hotImageView.postDelayed(turnOffPressAnim, 1000);
                            scrollInCenter = true;
                        }
                    } else if (scrollInCenter) {
                        hotImageView.removeCallbacks(turnOffPressAnim);
                        scrollInCenter = false;
                    }
                    // Example: a 260 px swipe on a 1000 px preview is 26% of the width, scaled by
                    // 100/65 to 40; at 20 or more the icons fade in (alphas 0.30 and 0.48 here),
                    // and at 100, which is 65% of the width, the pulse runs at once.
                    int thresholdPercent = (int)(w * 100f / hotImageView.getWidth() * 100f / PERCENT_TO_FULL);
                    if (thresholdPercent >= 20) {
                        float thFloat = thresholdPercent;
                        float alphaBckOp = thFloat * 0.75f / 100;
                        float alphaOp = thFloat * 1.20f / 100;
                        imgPowerOffBck.setAlpha(Math.min(alphaBckOp, 75));
                        imgPowerOff.setAlpha(Math.min(alphaOp, 100));
                        // Tinted with the alert colour when the pulse will power off and the
                        // primary colour when it will power on, matching the choice made in
                        // TurnOffAnimationListener.
                        if (imgPowerOff.getVisibility() == View.GONE) {
                            CameraUtils.setDrawableTint(context, imgPowerOff, isOn && isOnline ? ResourceIds3.colorAlert : ResourceIds3.colorPrimary);
                            imgPowerOffBck.setVisibility(View.VISIBLE);
                            imgPowerOff.setVisibility(View.VISIBLE);
                        }
                        if (thresholdPercent >= 100) {
                            turnOffPressAnim.run();
                        }
                    }
                    // The event is consumed once swiping has started; otherwise false is returned.
                    return true;
                }
            }
            return false;
        }

        // Single tap is passed to the listener        
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps pass the bound item to the listener; long presses pass nothing.
            events.onPreviewClick(monitorDataBox);
            return true;
        }
    }

}
