/*
 * Builds and persists the settings of a two-lens demo camera. Construction draws on saved
 * preferences and files while the saved creation time is less than a day old, and on defaults
 * otherwise. The constructor then loads the saved lens settings of the other camera into
 * backupLensSettings. changeSettingsAndStatus applies edits and swaps lens settings between the
 * live settings map and the backups when cameraNo changes. saveToFile writes app settings, each
 * lens and the status to files, and the name and creation time to shared preferences.
 */
package unnamed;

import androidx.core.math.MathUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.ArrayList;
import java.util.Date;
import com.google.firebase.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DemoCameraSettings extends BaseCameraSettings{

	/**
	 * Sizes backupLensSettings and the per-camera loops. writeToParcel and the parcel constructor
	 * handle exactly slots 0 and 1.
	 */
	public static final int CAMERAS_COUNT=2;
	private static final int CAM0=0;
	private static final int CAM1=1;
	/**
	 * Embedded in every base image name returned by getDemoBaseImageName.
	 */
	private static final String DEMO_IMG_BASE_RESOLUTION="1280x960";
	/**
	 * One slot per camera, holding lens settings for a camera that is not selected. The selected
	 * camera's live values are in the settings map, not here. A null slot means nothing is stored,
	 * and defaults get used on a switch.
	 */
	private final HashMap<String,Object>[] backupLensSettings=new HashMap[CAMERAS_COUNT];

	//static methods:
	private static HashMap<String,Object> getDefaultAppSettings(){
		// Camera-wide defaults. Their key set also defines which keys extractAppSettings keeps.
		HashMap<String,Object> hm=new HashMap<>();
		hm.put("cameraNo",         0);
		// Evaluates to "0|1".
		hm.put("camerasList",      CAM0+"|"+CAM1);
		hm.put("turnedOn",         true);
		hm.put("mdVideo",          false);
		hm.put("overheatShow",     false);
		hm.put("overheatTemp",     -100);
		hm.put("schedulerOn",      false);
		hm.put("schedulerData",    "[[900, 1700],[900, 1700],[900, 1700],[900, 1700],[900, 1700],[],[]]");
		hm.put("homeDetection",    false);
		hm.put("siren",            0);
		hm.put("ishr",             "L,,C");
		hm.put("wrTs",             false);
		hm.put("tsC",              Color.RED);
		hm.put("ga",               "0");
		hm.put("ip",               "0");
		hm.put("lf",               "AHD");
		hm.put("uni",              "3;0;"+CAM1);
		return hm;
	}//getDefaultAppSettings

	/**
	 * Copies only keys that exist in the app defaults and are present in allSettings. Missing keys
	 * are left out rather than defaulted, so the result can be partial.
	 */
	private static HashMap<String,Object> extractAppSettings(HashMap<String,Object> allSettings){
		HashMap<String,Object> hm=new HashMap<>();
		HashMap<String,Object> defaultAppSettings=getDefaultAppSettings();
		for(String key:defaultAppSettings.keySet()){
			if(allSettings.containsKey(key)){
				hm.put(key, allSettings.get(key));
			}//if
		}//for
		return hm;
	}//extractAppSettings

	/**
	 * The two lenses share the same key set and differ only in values such as zoomMax, picture,
	 * video and small image sizes, and block count lists. Any number other than 0 or 1 is logged
	 * and yields null.
	 */
	private static HashMap<String,Object> getDefaultLensSettings(int cameraNo){
		String torchState="off";
		int zoomMax;
		HashMap<String,Object> hm=new HashMap<>();
		if(cameraNo==CAM0){
			zoomMax=400;
			hm.put("smallImageSize",     "480x270");
			hm.put("zoom",               100);
			hm.put("zoomMax",            zoomMax);
			hm.put("zoomX",              50f);
			hm.put("zoomY",              50f);
			hm.put("torchSupported",     true);
			hm.put("torchState",         torchState);
			hm.put("cameraPictureSize",  "1920x1080");
			hm.put("cameraPictureSizes", "3264x1836|1920x1080|1280x720");
			hm.put("videoSize",          "1280x720");
			hm.put("videoSizes",         "1280x720|960x540");
			hm.put("alarmMaxBlockValue", 1448);
			hm.put("blockCount",         "4x3x1x12x0");
			hm.put("blockCountsList",    "1|2|3|4|5|6|8|10|12|15|16x1|2|3|5|6|9");
			hm.put("maskedBlocks",       "000000000000");
			hm.put("focuM",              10000);
			hm.put("focus",              -1);
			hm.put("nightVision",        "auto");
			return hm;
		}else if(cameraNo==CAM1){
			zoomMax=300;
			hm.put("smallImageSize",     "480x360");
			hm.put("zoom",               100);
			hm.put("zoomMax",            zoomMax);
			hm.put("zoomX",              50f);
			hm.put("zoomY",              50f);
			hm.put("torchSupported",     true);
			hm.put("torchState",         torchState);
			hm.put("cameraPictureSize",  "1600x1200");
			hm.put("cameraPictureSizes", "1920x1440|1600x1200|1200x900|1024x768|800x600");
			hm.put("videoSize",          "1280x720");
			hm.put("videoSizes",         "1280x720|960x540|640x360");
			hm.put("alarmMaxBlockValue", 1448);
			hm.put("blockCount",         "4x3x1x12x0");
			hm.put("blockCountsList",    "1|2|3|4|5|6|8|10|12|15|16x1|2|3|4|5|6|8|9|10|12");
			hm.put("maskedBlocks",       "000000000000");
			hm.put("focuM",              10000);
			hm.put("focus",              -1);
			hm.put("nightVision",        "auto");
			return hm;
		}else{
			Log2.rootTree.e("Unknown camera number "+cameraNo);
			return null;
		}//else
	}//getDefaultLensSettings

	/**
	 * CAM0 defaults are used only for their key set, which matches CAM1's, so this works for
	 * either lens.
	 */
	private static HashMap<String,Object> extractLensSettings(HashMap<String,Object> allSettings){
		HashMap<String,Object> hm=new HashMap<>();
		HashMap<String,Object> defaultWorkingSettings=getDefaultLensSettings(CAM0);
		for(String key:defaultWorkingSettings.keySet()){
			if(allSettings.containsKey(key)){
				hm.put(key, allSettings.get(key));
			}//if
		}//for
		return hm;
	}//extractLensSettings

	/**
	 * Fixed demo values for the status map. heartBeat is now, while mdp and isSetting are epoch-0
	 * timestamps.
	 */
	private static HashMap<String,Object> getDefaultStatus(Context context){
		AppSettings appSettings=AppSettings.getInstance(context);
		HashMap<String,Object> hm=new HashMap<>();
		hm.put("online",     true);
		hm.put("heartBeat",  new Timestamp(new Date()));
		hm.put("appVer",     appSettings.getAppVersionName("?"));
		hm.put("appCode",    appSettings.getAppVersionCode());
		hm.put("androidVer", Build.VERSION.RELEASE);
		hm.put("freeBytes",  3221225472L);//3GB in bytes
		// The 1L makes the product a long: 1073741824 bytes.
		hm.put("freeInternal", 1L*1024*1024*1024);
		hm.put("battScore",  "CHARGING");
		hm.put("battLevel",  90);
		hm.put("battTemp",   25);
		hm.put("health",     "ok");
		hm.put("atHome",     "");
		hm.put("geoAcc",     15);
		//puts "aSdk" and "td"
		hm.put("aSdk", Build.VERSION.SDK_INT);
		hm.put("td", 0);
		hm.put("ls",         "000");
		hm.put("mdp",        new Timestamp(new Date(0)));
		hm.put("on",         true);
		hm.put("ip",         "192.168.0.1");
		hm.put("op",         2);
		hm.put("uni",        "0;0;0;0;");
		hm.put("hotImage",   CameraUtils.getUniqueTimeStamp());
		hm.put("isSetting", new Timestamp(new Date(0)));
		hm.put("utcOffset", CameraUtils.getUtcOffset());
		return hm;
	}//getDefaultStatus

	/**
	 * For example, camera 1 with night vision on and torch off gives "img_base_a1n-_1280x960.jpg".
	 */
	private static String getDemoBaseImageName(int cameraNo, boolean nightVision, boolean torchOn){
		String codeForNightVision=nightVision ? "n" : "-";
		String codeForTorch=torchOn ? "t" : "-";
		String imageCode="a"+cameraNo+codeForNightVision+codeForTorch;
		return String.format(Locale.US,"img_base_%1$s_%2$s.jpg",imageCode,DEMO_IMG_BASE_RESOLUTION);
	}//getDemoBaseImageName

	//Setup saved data
	private static String getFileNameAppSettings(){
		// Every file name uses the same fixed id, so only one demo camera's data is stored. For
		// example, lens file 1 is "cam_camDemo1_lens_settings_1.dat".
		return String.format(Locale.US,"cam_%1$s_app_settings.dat","camDemo1");
	}
	private static String getFileNameLensSettings(int cameraNo){
		return String.format(Locale.US,"cam_%1$s_lens_settings_%2$d.dat","camDemo1",cameraNo);
	}
	private static String getFileNameStatus(){
		return String.format(Locale.US,"cam_%1$s_status.dat","camDemo1");
	}
	private static String getPrefsNameBase(){
		return String.format(Locale.US,"cam_%1$s_base","camDemo1");
	}

	/**
	 * Builds the map handed to the base constructor. It is static because it runs before super()
	 * and so cannot use instance state. With fresh saved data it uses the stored name and creation
	 * time, app settings from file or defaults, that camera's lens settings, and the stored
	 * status. Otherwise everything comes from defaults with CAM0's lens.
	 */
	private static HashMap<String,Object> getInputParams(Context context, String accountId){
		SharedPreferences baseSharedPreferences=context.getApplicationContext().getSharedPreferences(getPrefsNameBase(),Context.MODE_PRIVATE);
		boolean useSavedData=useSavedData(baseSharedPreferences);
		HashMap<String,Object> inputParams=new HashMap<>();
		inputParams.put("userId",       accountId);
		inputParams.put("fbToken",      "demoToken");
		inputParams.put("owner",        context.getString(StringResources.mon_demo_camera_owner));
		inputParams.put("model",        context.getString(StringResources.mon_demo_camera_model));
		inputParams.put("manufacturer", context.getString(StringResources.app_name));
		if(useSavedData){
			inputParams.put("cameraName", baseSharedPreferences.getString("name", context.getString(StringResources.mon_demo_camera_name)));
			// If no creation time is stored, the current time is used.
			inputParams.put("created",    new Timestamp(new Date(baseSharedPreferences.getLong("dayCreated",System.currentTimeMillis()))));
			//read appSettings:
			HashMap<String,Object> appSettings=loadHashMapFromFile(context, getFileNameAppSettings());
			if(appSettings==null){appSettings=getDefaultAppSettings();}
			int cameraNo=(int)appSettings.get("cameraNo");
			//then lensSettings:
			HashMap<String,Object> lensSettings=loadHashMapFromFile(context, getFileNameLensSettings(cameraNo));
			// Lens defaults follow the saved cameraNo, not CAM0.
			if(lensSettings==null){lensSettings=getDefaultLensSettings(cameraNo);}
			// Lens keys are merged into the app map, giving the flat settings map that
			// extractAppSettings and extractLensSettings later split again.
			appSettings.putAll(lensSettings);
			//write them to the inputParams
			inputParams.put("settings",   appSettings);
			//status:
			HashMap<String,Object> status=loadHashMapFromFile(context, getFileNameStatus());
			if(status==null){
				status=getDefaultStatus(context);
			}//if
			inputParams.put("status",      status);
			return inputParams;
		}//if
		//Else create new settings:
		inputParams.put("cameraName", context.getString(StringResources.mon_demo_camera_name));
		inputParams.put("created",    new Timestamp(new Date()));
		HashMap<String,Object> settings=new HashMap<>();
		settings.putAll(getDefaultAppSettings());
		settings.putAll(getDefaultLensSettings(CAM0));
		inputParams.put("settings",    settings);
		HashMap<String,Object> status=getDefaultStatus(context);
		inputParams.put("status",      status);
		return inputParams;
	}//getInputParams

	public void saveToFile(Context context){
		SharedPreferences sp=context.getApplicationContext().getSharedPreferences(getPrefsNameBase(),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		// dayCreated is the camera's creation time, so saved data is reused only until
		// useSavedData finds it at least a day old.
		long dayCreated=getCreated().toDate().getTime();
		editor.putString("name", getName())
		      .putLong("dayCreated", dayCreated)
		      .apply();
		HashMap<String,Object> settings=getSettings();
		HashMap<String,Object> appSettings=extractAppSettings(settings);
		writeHashMapToFile(context,getFileNameAppSettings(),appSettings);
		// Decides which lens file receives the live values. Every other camera's file is written
		// from its backup.
		int cameraNo=(int)settings.get("cameraNo");
		for(int i=0; i<CAMERAS_COUNT; i++){
			if(i==cameraNo){
				HashMap<String,Object> lensSettings=extractLensSettings(settings);
				writeHashMapToFile(context, getFileNameLensSettings(i), lensSettings);
			}else{
				// A camera with a null backup keeps whatever lens file it already has.
				if(backupLensSettings[i]!=null){
					writeHashMapToFile(context, getFileNameLensSettings(i), backupLensSettings[i]);
				}//if
			}//else
		}//for
		writeHashMapToFile(context, getFileNameStatus(), getStatus());
	}//saveToFile

	//torch is possibly turned on for a limited number of minutes. After that time it is off
	//returns true if the torch should be set off
	private boolean isTorchUntilExpired(Context context, String inServeTorchState){
		// Only torch states with non-zero minutes are time-limited, and all other states never
		// expire here. With no stored torchUntil, the default 0 is in the past, so a timed state
		// counts as expired.
		boolean torchWasOnSet=CameraUtils.getTorchMinutes(inServeTorchState)!=0;
		if(!torchWasOnSet){return false;}
		SharedPreferences sp=context.getSharedPreferences(CameraUtils.getCamStatePrefsName("camDemo1"),Context.MODE_PRIVATE);
		long torchUntil=sp.getLong("torchUntil",0);
		return torchUntil<System.currentTimeMillis();
	}//isTorchUntilExpired

	//saves to sp time until torch will stay on. After that time it is off
	private void saveTorchUntil(Context context, String inServeTorchState){
		int torchMinutes=CameraUtils.getTorchMinutes(inServeTorchState);
		if(torchMinutes==0){return;}
		// For example, 5 minutes becomes 300000 ms. The long literal makes the final product a
		// long.
		long torchWorksForMills=torchMinutes*60*1000L;
		SharedPreferences sp=context.getSharedPreferences(CameraUtils.getCamStatePrefsName("camDemo1"),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		long torchIsOnUntilTime=System.currentTimeMillis()+torchWorksForMills;
		editor.putLong("torchUntil",torchIsOnUntilTime).apply();
	}//saveTorchUntil

	/**
	 * Overwrites only keys already present in dest, so unknown keys in source are dropped rather
	 * than added.
	 */
	private void putAllIfExists(HashMap<String,Object> dest, HashMap<String,Object> source){
		for(String key:source.keySet()){
			if(dest.containsKey(key)){
				dest.put(key, source.get(key));
			}//if
		}//for
	}//putAllIfExists

	/**
	 * With no dayCreated stored, epoch 0 is far in the past, so defaults are chosen. Saved data is
	 * used only while getDifferenceInDays reports less than 1.
	 */
	private static boolean useSavedData(SharedPreferences sp){
		long dayCreated=sp.getLong("dayCreated",0);
		long timeNow=System.currentTimeMillis();
		return CameraUtils.getDifferenceInDays(dayCreated,timeNow)<1;
	}//useSavedData

	/**
	 * Picks one of the eight names from getRequiredMediaFileNames using the current camera, night
	 * vision and torch state.
	 */
	public String getDemoBaseImageName(){
		return getDemoBaseImageName(getCameraNo(),isNightVisionActive(),isTorchOn());
	}
	/**
	 * Clears the base preferences and deletes the app, every lens and the status files, so the
	 * next construction starts from defaults.
	 */
	public void deleteStoredData(Context context){
		SharedPreferences sp=context.getApplicationContext().getSharedPreferences(getPrefsNameBase(),Context.MODE_PRIVATE);
		sp.edit().clear().apply();
		CameraUtils.deleteHashMapWithFile(context,getFileNameAppSettings());
		for(int i=0; i<CAMERAS_COUNT; i++){
			CameraUtils.deleteHashMapWithFile(context,getFileNameLensSettings(i));
		}//for
		CameraUtils.deleteHashMapWithFile(context,getFileNameStatus());
	}//deleteStoredData
	/**
	 * Two cameras times four night-vision and torch combinations gives eight names, listed per
	 * camera in the order plain, torch, night, night plus torch.
	 */
	public List<String> getRequiredMediaFileNames(){
		ArrayList<String> list=new ArrayList<>();
		for(int i=0; i<CAMERAS_COUNT; i++){
			list.add(getDemoBaseImageName(i,false,false));
			list.add(getDemoBaseImageName(i,false,true));
			list.add(getDemoBaseImageName(i,true,false));
			list.add(getDemoBaseImageName(i,true,true));
		}//for
		return list;
	}//getRequiredMediaFileNames

	public void startChanges(){
		// Stamps the live status map with the current time as the start of an edit.
		getStatus().put("isSetting", new Timestamp(new Date()));
	}
	public void changeSettingsAndStatus(Context context, HashMap<String,Object> changedSettings, HashMap<String,Object> changedStatus){
		HashMap<String,Object> settings=getSettings();
		HashMap<String,Object> status=getStatus();
		//make sure torch is not on for longer than its set time
		String torchState=(String)settings.get("torchState");
		if(isTorchUntilExpired(context,torchState)){
			settings.put("torchState","off");
		}//if
		if(changedSettings!=null){
			// The name is applied through setName and removed from the caller's map, so the later
			// putAllIfExists calls never see it.
			if(changedSettings.containsKey("name")){
				setName((String)changedSettings.get("name"));
				changedSettings.remove("name");
			}//if
			//first extract camera NO
			Integer cameraNoFromPlate=(Integer)changedSettings.get("cameraNo");
			// The Integer is unboxed for the comparison, so values are compared. A value equal to
			// the current camera falls through to the plain merge of every changed key.
			if(cameraNoFromPlate!=null && cameraNoFromPlate!=getCameraNo()){
				//apply changedSettings only to appSettings and one lensSettings
				cameraNoFromPlate=MathUtils.clamp(cameraNoFromPlate,0,CAMERAS_COUNT-1);
				// Switching from camera 0 to 1: live lens values go into slot 0, then slot 1's
				// backup, or CAM1 defaults, are copied into settings.
				backupLensSettings[getCameraNo()]=extractLensSettings(settings);
				HashMap<String,Object> cameraSettings=backupLensSettings[cameraNoFromPlate];
				if(cameraSettings==null){cameraSettings=getDefaultLensSettings(cameraNoFromPlate);}
				putAllIfExists(settings,cameraSettings);
				// During a switch only app-level keys from the change are applied, and lens keys
				// sent along with it are ignored.
				putAllIfExists(settings,extractAppSettings(changedSettings));
			}else{
				putAllIfExists(settings,changedSettings);
			}//else
			if(changedSettings.containsKey("torchState")){
				String toState=(String)changedSettings.get("torchState");
				// Records an expiry time when the new torch state carries minutes.
				saveTorchUntil(context,toState);
			}//if
			// Any change that alters the picture refreshes hotImage with a unique timestamp.
			if(changedSettings.containsKey("cameraNo") || changedSettings.containsKey("zoom") || changedSettings.containsKey("zoomX") || changedSettings.containsKey("zoomY") ||
				changedSettings.containsKey("nightVision") || changedSettings.containsKey("torchState") || changedSettings.containsKey("wrTs") || changedSettings.containsKey("tsC")){
				status.put("hotImage", CameraUtils.getUniqueTimeStamp());
			}//if
		}//if (changedSettings!=null)
		if(changedStatus!=null){
			// Like settings, status only takes keys it already has.
			putAllIfExists(status,changedStatus);
		}//if
	}//changeSettingsAndStatus
	public boolean isNightVisionActive(){
		// Camera 0 is active only when set to "on", while camera 1 also counts "auto". With the
		// "auto" default, camera 1 starts in night vision.
		String curSetting=getSettingsString("nightVision");
		if(getCameraNo()==CAM0){
			return "on".equals(curSetting);
		}else{//CAM1
			return "auto".equals(curSetting) || "on".equals(curSetting);
		}//else
	}//isNightVisionActive
	public boolean isTorchOn(){
		// Both cameras require torchSupported and a non-null state. Any state starting with "on"
		// lights the torch, and "mdRun" lights it only while motion detection is on. Camera 1 also
		// lights for "inDark".
		String curSetting=getSettingsString("torchState");
		if(getCameraNo()==CAM0){
			return (getSettingsBoolean("torchSupported") && curSetting!=null &&
				(curSetting.startsWith("on") || ("mdRun".equals(curSetting) && isMotionTurnedOn()) ));
		}else{//CAM1
			return (getSettingsBoolean("torchSupported") && curSetting!=null &&
				(curSetting.startsWith("on") || ("mdRun".equals(curSetting) && isMotionTurnedOn()) || "inDark".equals(curSetting) ));
		}//else
	}//isTorchOn

//implement Parcelable Members
	@Override public void writeToParcel(Parcel dest, int flags) {
		// Base fields come first, then slots 0 and 1. The parcel constructor must read them back
		// in this same order.
		super.writeToParcel(dest,flags);
		dest.writeSerializable(backupLensSettings[0]);
		dest.writeSerializable(backupLensSettings[1]);
	}//writeToParcel
	/**
	 * Rebuilds instances through the Parcel constructor, as Parcelable requires.
	 */
	public static final Parcelable.Creator<DemoCameraSettings> CREATOR = new Parcelable.Creator<DemoCameraSettings>() {
		@Override
		public DemoCameraSettings createFromParcel(Parcel in) {
			return new DemoCameraSettings(in);
		}
		@Override
		public DemoCameraSettings[] newArray(int size) {
			return new DemoCameraSettings[size];
		}
	};
	public DemoCameraSettings(Parcel in){
		// Reads the base fields first, then the backups in the order writeToParcel wrote them.
		super(in);
		//noinspection unchecked
		backupLensSettings[0]=(HashMap<String,Object>)in.readSerializable();
		//noinspection unchecked
		backupLensSettings[1]=(HashMap<String,Object>)in.readSerializable();
	}

//implement Constructor
	public DemoCameraSettings(Context context, String accountId){
		// super() must come first, so getInputParams reads preferences on its own, and the
		// freshness check is repeated here to decide whether to load the backups.
		super(getInputParams(context,accountId));
		SharedPreferences baseSharedPreferences=context.getApplicationContext().getSharedPreferences(getPrefsNameBase(),Context.MODE_PRIVATE);
		boolean useSavedData=useSavedData(baseSharedPreferences);
		if(useSavedData){
			//read lens setting for every camera:
			for(int i=0; i<CAMERAS_COUNT; i++){
				// The current camera's lens values are already in settings, so only the other
				// camera is loaded. A null result makes a later switch use defaults.
				if(i==getCameraNo()){continue;}//skip current
				backupLensSettings[i]=loadHashMapFromFile(context, getFileNameLensSettings(i));
			}//for
		}//if
	}//Constructor

}//DemoCameraSettings
