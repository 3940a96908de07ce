package cz.renrotix.securitycamera;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.FcmDataService;
import cz.renrotix.securitycamera.stub.FunctionsServer;

/**
 * The FCM relay between a monitor and a camera device of one test run: the signalling messages
 * that each side sends through the Cloud Functions stand-in are handed to the other side's
 * messaging service. The camera joins the monitor's room under its own key (the room plus
 * CAMERA_ROOM_SUFFIX).
 */
public class SignalingRelay {
    public static final String CAMERA_ROOM_SUFFIX = "-camera";

    /** the monitor's room, set when the order that starts the session is handed to the camera */
    public String monitorRoom;
    /** how many jsonForCameraC calls were handled already */
    public int relayedToCamera;
    private int relayedToMonitor;

    /** Relays signalling between the two sides until the condition holds. */
    public void relayUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 40 rounds. Each round waits until a new call is recorded (or the condition
        // already holds), then routes what came in.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            AppTestBase.waitFor(() -> pending() || condition.getAsBoolean());
            relay();
        }
        // A final wait, so a condition still unmet after 40 rounds fails here.
        AppTestBase.waitFor(condition);
    }

    private boolean pending() {
        // A side has something pending when the server recorded more of its calls than have been
        // routed.
        return FunctionsServer.calls("jsonForCameraC").size() > relayedToCamera
                || FunctionsServer.calls("jsonForMonitorC").size() > relayedToMonitor;
    }

    private void relay() throws Exception {
        List<FunctionsServer.Call> toCamera = FunctionsServer.calls("jsonForCameraC");
        // The counters persist across rounds, so each recorded call is routed exactly once and in
        // recorded order.
        for (; relayedToCamera < toCamera.size(); relayedToCamera++) route(toCamera.get(relayedToCamera).data);
        List<FunctionsServer.Call> toMonitor = FunctionsServer.calls("jsonForMonitorC");
        for (; relayedToMonitor < toMonitor.size(); relayedToMonitor++) route(toMonitor.get(relayedToMonitor).data);
    }

    /**
     * Routes a signalling message by the room it was sent from: the monitor's room goes to the
     * camera, the camera's room to the monitor. (Each side reads the device role as it sends,
     * and here both roles share one process, so the callable used does not tell the sender.)
     */
    private void route(JSONObject data) throws Exception {
        String type = data.optString("objType");
        // Other objTypes sent through these callables are not signalling and are dropped.
        if (!type.equals("rtcMsgToCamera") && !type.equals("rtcMsgToMonitor")) return;
        String room = data.optString("sessionNo");
        if (room.equals(monitorRoom)) {
            // The message is copied through toString so the recorded call data keeps its fields;
            // the copy is retyped and addressed to the camera's room.
            deliver(1, new JSONObject(data.toString()).put("objType", "rtcMsgToCamera")
                    .put("sessionNo", monitorRoom + CAMERA_ROOM_SUFFIX));
        } else if (room.equals(monitorRoom + CAMERA_ROOM_SUFFIX)) {
            deliver(2, new JSONObject(data.toString()).put("objType", "rtcMsgToMonitor").put("sessionNo", monitorRoom));
        }
    }

    /** Hands a relayed message to the receiving side's messaging service, as FCM does. */
    public void deliver(int receiverRole, JSONObject json) {
        // The role is set before the service is built: both sides share this process, and the
        // service reads the role while it handles the message.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setIAm(receiverRole);
        Map<String, String> data = new HashMap<>();
        data.put("jsonData", json.toString());
        // A new service instance handles each message.
        FcmDataService service = Robolectric.buildService(FcmDataService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("device").setData(data).build());
    }
}
