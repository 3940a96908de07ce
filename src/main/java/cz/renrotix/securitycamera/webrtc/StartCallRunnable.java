/*
 * Sends the local SDP offer to start a call, and does nothing while the activity's app RTC client
 * is null. With the WITH_SDP_OFFER start method it builds a startRtcCall JSON object from the room
 * parameters, the notifier's monitor, user and app data, the locale country and the offer SDP.
 * That object goes to the jsonForCameraC callable through NetWheel. Otherwise the offer goes
 * through the app RTC client. In both paths progress is then set to 38.
 */
package cz.renrotix.securitycamera.webrtc;

import unnamed.StringResources;

import cz.renrotix.securitycamera.common.NetWheel;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

import unnamed.CameraUtils;
import unnamed.CameraUtils;

public class StartCallRunnable implements Runnable {

    final MonRtcCallActivity activity;
    final SessionDescription description;
    final long delta;

    public StartCallRunnable(MonRtcCallActivity activity, SessionDescription description, long delta) {
        this.activity = activity;
        this.description = description;
        this.delta = delta;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        if (MonRtcCallActivity.getAppRtcClient(activity) != null) {
            // delta is used only in this log text.
            MonRtcCallActivity.invokeLogAndToast(activity, "Sending " + description.type + ", delay=" + delta + "ms");
            if (MonRtcCallActivity.getStartMethod(activity) == MonRtcCallActivity.StartMethod.WITH_SDP_OFFER) {
                JSONObject jo = CameraUtils.jsonOf("objType", "startRtcCall");

                CameraUtils.jsonPut(jo, "cameraId", MonRtcCallActivity.getRoomConnectionParameters(activity).remoteId);
                CameraUtils.jsonPut(jo, "monitorId", MonRtcCallActivity.getNotifier(activity).getMonitorId());
                CameraUtils.jsonPut(jo, "userId", MonRtcCallActivity.getNotifier(activity).getUserId());
                CameraUtils.jsonPut(jo, "userName", MonRtcCallActivity.getNotifier(activity).getUserName());
                CameraUtils.jsonPut(jo, "sessionNo", MonRtcCallActivity.getRoomConnectionParameters(activity).roomId);
                CameraUtils.jsonPut(jo, "hdVideoLevel", MonRtcCallActivity.getRoomConnectionParameters(activity).mode);
                CameraUtils.jsonPut(jo, "monitorAppCode", MonRtcCallActivity.getNotifier(activity).getAppVersionCode());
                CameraUtils.jsonPut(jo, "country", CameraUtils.getLocaleCountry(activity.getApplicationContext()));
                CameraUtils.jsonPut(jo, "offerSdp", description.description);

                NetWheel.getInstance(activity.getApplicationContext())
                        .sendToCallable("jsonForCameraC", jo)
                        .addOnFailureListener(activity, e -> {
                            MonRtcCallActivity.invokeDisconnectWithError(activity, activity.getResources().getString(StringResources.server_error_connect_failed) + ": " + e.getMessage());
                        });
            } else {
                MonRtcCallActivity.getAppRtcClient(activity).sendOfferSdp(description);
            }
            // Progress is set right after the send is issued, without waiting for the server or
            // signaling reply.
            MonRtcCallActivity.invokeSetStartProgress(activity, 38);
        }
    }

}
