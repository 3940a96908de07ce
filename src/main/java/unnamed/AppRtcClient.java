/*
 * Carries WebRTC signalling between the camera and monitor sides of a session through
 * NetWheel.sendToCallable requests. Every public call is posted to a private HandlerThread, so
 * roomState and the room lifecycle change on that one thread. connectToRoom must run before the
 * send methods, which otherwise report an error. Outgoing offers, answers and ICE candidates are
 * batched by RtcMessageSender, one request in flight at a time. Incoming messages sit in the
 * shared AppSettings.rtcDataIn queue until SignalingReceiver hears a local broadcast; the handler
 * thread then drains them through receiveData into SignalingEvents.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static unnamed.CameraUtils.jsonOf;
import static unnamed.CameraUtils.jsonPut;
import static unnamed.StringResources.server_error_connect_failed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class AppRtcClient implements RtcClient {
	// Queued messages of a foreign room older than this are dropped.
	private static final long RTC_OUT_OF_ROOM_TIMEOUT = 30000L;

	// Values of AppSettings.getIAm()
	private static final int CAMERA = 1;
	private static final int MONITOR = 2;

	/**
	 * Local broadcast actions. The first makes the client scan the shared input queue. The second
	 * is a heartbeat whose session number, if any, comes in the extraSessionNo extra.
	 */
	private static final String broadcastRctMessage =
			"cz.renrotix.securitycamera.broadcastRctMessage";
	private static final String broadcastRctHeartbeat =
			"cz.renrotix.securitycamera.broadcastRctHeartbeat";
	private static final String extraSessionNo = "cz.renrotix.securitycamera.sessionNo";

	// Keys of an event message that carries a description (see uploadEvent).
	public static final String JSON_EVENTTYPE = "eventType";
	public static final String JSON_EVENTTYPE_SPOFFER = "sdpOffer";
	public static final String JSON_EVENTDATA_TYPE = "type";
	public static final String JSON_EVENTDATA_SDP = "sdp";

	private final Context context;

	/**
	 * roomId doubles as the sessionNo sent with every batch and heartbeat; remoteId is the other
	 * side's id, sent as cameraId or monitorId depending on role.
	 */
	private final RoomSessionInfo roomConnectionParameters;

	private final SignalingEvents events;

	/**
	 * Bound to the private HandlerThread. Once disconnectFromRoomAndQuit quits its looper, later
	 * posts never run, so the client cannot be reused after disconnectFromRoom.
	 */
	private final Handler handler;
	private RtcMessageSender rtcMessageSender;

	public enum RoomState { NEW, CONNECTED, CLOSED, ERROR }
	/**
	 * Changed only on the handler thread: NEW then CONNECTED in connectToRoomInternal, CLOSED on
	 * disconnect, and ERROR on the first reported error.
	 */
	private RoomState roomState;

	/**
	 * AppSettings singleton that supplies the role (getIAm), the local ids and the shared incoming
	 * queue rtcDataIn.
	 */
	private final AppSettings gNotifier;
	private final SignalingReceiver mSignallingGcmReceiver;
	/**
	 * Makes registering and unregistering idempotent. The receiver is registered only between
	 * startReceiver and disconnect.
	 */
	private boolean isSignallingGcmReceiverRegistered;
	/**
	 * Outgoing messages wait here while a request is in flight. It is guarded by its own monitor
	 * because onTaskComplete runs on the Task listener's thread rather than on the handler.
	 */
	private final LinkedList<JSONObject> rtcDataOut;

	private final Runnable processDataQueue = new Runnable() {
		@Override
		public void run () {
			// Holds the shared queue's lock for the whole scan. Removal goes through the iterator
			// so the loop does not hit ConcurrentModificationException.
			synchronized (gNotifier.rtcDataIn) {
				String logMsg = "Processing rtcDataIn queue (%1$d messages), " +
						"roomId=%2$s";
				Object[] logArgs = {Integer.valueOf(gNotifier.rtcDataIn.size()),
						roomConnectionParameters.roomId};
				Log2.rootTree.d(logMsg, logArgs);
				Iterator<AppSettings.RtcData> it = gNotifier.rtcDataIn.iterator();
				long now;
				while (it.hasNext()) {
					AppSettings.RtcData msg = it.next();
					now = System.currentTimeMillis();
					// Messages for this room are handled and removed. A foreign room's message is
					// removed only once it is older than 30 s: one stamped 45000 ms before now is
					// dropped, while one 10000 ms old stays for a client of that room.
					if (roomConnectionParameters.roomId.equals(msg.roomId())) {
						receiveData(msg.data());
						it.remove();
					} else if (msg.ts() < now - RTC_OUT_OF_ROOM_TIMEOUT) {
						logMsg = "Dropping rtc message of foreign roomId %1$s, age %2$ds";
						logArgs = new Object[]{msg.roomId(), (now - msg.ts()) / 1000};
						Log2.rootTree.d(logMsg, logArgs);
						it.remove(); // Dropping old message from foreign roomId
					} else {
						logMsg = "Keeping rtc message of foreign roomId %1$s, age %2$ds";
						logArgs = new Object[]{msg.roomId(), (now - msg.ts()) / 1000};
						Log2.rootTree.d(logMsg, logArgs);
					}
				}
				Log2.rootTree.d("RtcDataIn queue done");
			}
		}
	};

	/**
	 * Posted by SignalingReceiver so that the heartbeat callback runs on the handler thread.
	 */
	private final Runnable processRtcHeartBeat = new Runnable() {
		@Override
		public void run () {
			events.onRtcHeartBeat();
		}
	};

	public AppRtcClient (Context context, RoomSessionInfo roomConnectionParameters,
			SignalingEvents events) {
		this.context = context;
		this.roomConnectionParameters = roomConnectionParameters;
		this.events = events;
		final HandlerThread handlerThread =
				new HandlerThread("cz.securitycamera.GcmRTCClientHandler");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		roomState = RoomState.NEW;
		gNotifier = AppSettings.getInstance(context);
		mSignallingGcmReceiver = new SignalingReceiver();
		isSignallingGcmReceiverRegistered = false;
		rtcDataOut = new LinkedList<>();
	}

	// ------------------------------------------------------------------------
	// RtcClient interface implementation.

	// Connects to room - function runs on a local looper thread.
	@Override
	public void connectToRoom () {
		handler.post(new Runnable() {
			@Override
			public void run () {
				connectToRoomInternal();
			}
		});
	}

	// Disconnects from room - function runs on a local looper thread.
	@Override
	public void disconnectFromRoom () {
		// Runs on the caller's thread and removes only scans that are already posted, so none of
		// them runs ahead of the disconnect.
		handler.removeCallbacks(processDataQueue);
		handler.post(new Runnable() {
			@Override
			public void run () {
				disconnectFromRoomAndQuit();
			}
		});
	}

	public void startReceiver () {
		handler.post(new Runnable() {
			@Override
			public void run () {
				startReceiverInternal();
			}
		});
	}

	@Override
	public void sendHeartBeat () {
		handler.post(new Runnable() {
			@Override
			public void run () {
				sendHeartBeatInternal();
			}
		});
	}

	@Override
	public void sendOfferSdp (final SessionDescription sdp) {
		handler.post(new Runnable() {
			@Override
			public void run () {
				// The state is checked when the posted task runs, not at call time, so a
				// connectToRoom posted earlier already counts. The offer travels as {"sdp",
				// "type":"offer"}, which receiveData accepts only on the camera side.
				if (roomState != RoomState.CONNECTED) {
					reportError("Sending offer SDP in non connected state.");
					return;
				}
				JSONObject json = new JSONObject();
				jsonPut(json, "sdp", sdp.description);
				jsonPut(json, "type", "offer");
				sendMessage(json);
			}
		});
	}

	@Override
	public void sendAnswerSdp (final SessionDescription sdp) {
		handler.post(new Runnable() {
			@Override
			public void run () {
				sendAnswerSdpInternal(sdp);
			}
		});
	}

	@Override
	public void sendLocalIceCandidate (final IceCandidate candidate) {
		handler.post(new Runnable() {
			@Override
			public void run () {
				if (roomState != RoomState.CONNECTED) {
					reportError("Sending ICE candidate in non connected state.");
					return;
				}
				// Same keys as toJsonCandidate and toJavaCandidate: label is the m-line index and
				// id is the mid.
				JSONObject json = jsonOf("type", "candidate");
				jsonPut(json, "label", candidate.sdpMLineIndex);
				jsonPut(json, "id", candidate.sdpMid);
				jsonPut(json, "candidate", candidate.sdp);
				sendMessage(json);
			}
		});
	}

	@Override
	public void sendLocalIceCandidateRemovals (final IceCandidate[] candidates) {
		handler.post(new Runnable() {
			@Override
			public void run () {
				if (roomState != RoomState.CONNECTED) {
					reportError("Sending ICE candidate removals in non connected state.");
					return;
				}
				JSONObject json = jsonOf("type", "remove-candidates");
				JSONArray jsonArray = new JSONArray();
				// An empty array still sends a message, carrying an empty candidates list.
				for (final IceCandidate candidate : candidates) {
					jsonArray.put(toJsonCandidate(candidate));
				}
				jsonPut(json, "candidates", jsonArray);
				sendMessage(json);
			}
		});
	}

	/**
	 * Queues an event message (e.g. a description of a side that did not initiate) for the other
	 * participant.
	 */
	public void uploadEvent (final JSONObject event) {
		handler.post(new Runnable() {
			@Override
			public void run () {
				if (roomState != RoomState.CONNECTED) {
					reportError("Uploading event in non connected state.");
					return;
				}
				sendMessage(event);
			}
		});
	}

	// ------------------------------------------------------------------------
	// End of RtcClient interface implementation

	private void connectToRoomInternal () {
		String logMsg = "Connecting to room, roomId=%s";
		Object[] logArgs = {roomConnectionParameters.roomId};
		Log2.rootTree.d(logMsg, logArgs);
		// Resets to NEW, then signalingParametersReady moves straight to CONNECTED. There is no
		// round trip, so the room counts as joined as soon as the sender exists.
		roomState = RoomState.NEW;
		rtcMessageSender = new RtcMessageSender(roomConnectionParameters.roomId);
		signalingParametersReady();
	}

	private void disconnectFromRoomInternal () {
		String logMsg = "Disconnect. Room state: %1$s, roomId=%2$s";
		Object[] logArgs = {roomState, roomConnectionParameters.roomId};
		Log2.rootTree.d(logMsg, logArgs);
		// CLOSED makes later send calls report an error. The receiver is unregistered so that
		// further broadcasts no longer post queue scans.
		roomState = RoomState.CLOSED;
		unregisterSignalingReceiver();
		JSONObject byeMsg = jsonOf("type", "bye");
		// A sender is created when connectToRoom never ran, so the bye is still sent.
		if (rtcMessageSender == null) {
			rtcMessageSender = new RtcMessageSender(roomConnectionParameters.roomId);
		}
		// The bye is added directly rather than through sendMessage. The looper is quit right
		// after, and Looper.quit discards runnables that are still pending, so a posted bye would
		// never go out.
		rtcMessageSender.addRtcMessage(byeMsg);
	}

	private void disconnectFromRoomAndQuit () {
		disconnectFromRoomInternal();
		handler.getLooper().quit();
	}

	private void startReceiverInternal () {
		registerSignalingReceiver();
		// Scanning right after registering handles messages that reached rtcDataIn before any
		// broadcast could be received.
		processDataQueue.run(); // This is to process queued messages
	}

	private void sendHeartBeatInternal () {
		String logMsg = "Sending heartbeat, roomId=%s";
		Object[] logArgs = {roomConnectionParameters.roomId};
		Log2.rootTree.d(logMsg, logArgs);
		JSONObject heartbeatMsg = new JSONObject();
		// Heartbeats always go to jsonForCameraC with remoteId as cameraId and the local monitor
		// id, whatever getIAm returns. timeToLive is 0, as with message batches.
		jsonPut(heartbeatMsg, "objType", "rtcHeartBeat");
		jsonPut(heartbeatMsg, "timeToLive", 0);
		jsonPut(heartbeatMsg, "cameraId", roomConnectionParameters.remoteId);
		jsonPut(heartbeatMsg, "sessionNo", roomConnectionParameters.roomId);
		jsonPut(heartbeatMsg, "monitorId", gNotifier.getMonitorId());
		NetWheel.getInstance(context).sendToCallable("jsonForCameraC", heartbeatMsg);
	}

	private void sendMessageInternal (JSONObject message) {
		rtcMessageSender.addRtcMessage(message);
	}

	private void registerSignalingReceiver () {
		if (!isSignallingGcmReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(broadcastRctMessage);
			filter.addAction(broadcastRctHeartbeat);
			LocalBroadcastManager.getInstance(context).registerReceiver(mSignallingGcmReceiver, filter);
			isSignallingGcmReceiverRegistered = true;
			String logMsg = "SignalingReceiver registered, roomId=%s";
			Object[] logArgs = {roomConnectionParameters.roomId};
			Log2.rootTree.d(logMsg, logArgs);
		}
	}

	private void unregisterSignalingReceiver () {
		if (isSignallingGcmReceiverRegistered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mSignallingGcmReceiver);
			isSignallingGcmReceiverRegistered = false;
			String logMsg = "SignalingReceiver unregistered, roomId=%s";
			Object[] logArgs = {roomConnectionParameters.roomId};
			Log2.rootTree.d(logMsg, logArgs);
		}
	}

	private void reportError (final String errorMessage) {
		String logMsg = "Error for roomId=%1$s: %2$s";
		Object[] logArgs = {roomConnectionParameters.roomId, errorMessage};
		Log2.rootTree.e(logMsg, logArgs);
		// Logs at once but posts the state change, which keeps roomState writes on the handler
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run () {
				reportErrorInternal(errorMessage);
			}
		});
	}

	// Queues a message for the other participant.
	private void sendMessage (final JSONObject message) {
		// Posted again even when already on the handler, so the add runs after any tasks that are
		// already queued.
		handler.post(new Runnable() {
			@Override
			public void run () {
				sendMessageInternal(message);
			}
		});
	}

	private void sendAnswerSdpInternal (final SessionDescription sdp) {
		JSONObject json = new JSONObject();
		jsonPut(json, "sdp", sdp.description);
		jsonPut(json, "type", "answer");
		sendMessage(json);
	}

	// --------------------------------------------------------------------
	// Helper functions.
	private void reportErrorInternal (String errorMessage) {
		// Only the first error after a state change reaches onChannelError; repeats while in ERROR
		// are only logged.
		if (roomState != RoomState.ERROR) {
			roomState = RoomState.ERROR;
			events.onChannelError(errorMessage);
		}
	}

	private void signalingParametersReady () {
		String logMsg = "Room connection completed, roomId=%s";
		Object[] logArgs = {roomConnectionParameters.roomId};
		Log2.rootTree.d(logMsg, logArgs);
		roomState = RoomState.CONNECTED;
		events.onConnectedToRoom();
	}

	// Converts a JSON candidate to a Java object.
	private static IceCandidate toJavaCandidate (JSONObject json) throws JSONException {
		return new IceCandidate(json.getString("id"), json.getInt("label"),
				json.getString("candidate"));
	}

	// Converts a Java candidate to a JSONObject.
	private static JSONObject toJsonCandidate (final IceCandidate candidate) {
		JSONObject json = new JSONObject();
		jsonPut(json, "label", candidate.sdpMLineIndex);
		jsonPut(json, "id", candidate.sdpMid);
		jsonPut(json, "candidate", candidate.sdp);
		return json;
	}

	private void receiveData (JSONObject data) {
		try {
			String logMsg = "Processing RTC msg, roomId=%1$s: %2$s";
			Object[] logArgs = {roomConnectionParameters.roomId, data};
			Log2.rootTree.d(logMsg, logArgs);
			// The message is logged before this check, so a null entry is only logged.
			if (data == null) {
				return;
			}
			String type = (String) data.get("type");
			if (type.equals("bye")) {
				events.onChannelClose();
			} else if (type.equals("offer")) {
				// The role decides which description is accepted: a camera takes offers and a
				// monitor takes answers, so the monitor is the side that starts the call.
				if (gNotifier.getIAm() == CAMERA) {
					SessionDescription.Type typeX = SessionDescription.Type.fromCanonicalForm(type);
					SessionDescription sdp = new SessionDescription(typeX,
							data.getString("sdp"));
					events.onRemoteDescription(sdp);
				} else {
					reportError("Received offer for call receiver: " + data.toString());
				}
			} else if (type.equals("answer")) {
				if (gNotifier.getIAm() == MONITOR) {
					SessionDescription.Type typeX = SessionDescription.Type.fromCanonicalForm(type);
					SessionDescription sdp = new SessionDescription(typeX,
							data.getString("sdp"));
					events.onRemoteDescription(sdp);
				} else {
					reportError("Received answer for call initiator: " + data.toString());
				}
			} else if (type.equals("candidate")) {
				events.onRemoteIceCandidate(toJavaCandidate(data));
			} else if (type.equals("remove-candidates")) {
				JSONArray candidateArray = data.getJSONArray("candidates");
				IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
				// One malformed entry aborts the whole list through the JSONException handler, and
				// no removals are delivered.
				for (int i = 0; i < candidateArray.length(); ++i) {
					candidates[i] = toJavaCandidate(candidateArray.getJSONObject(i));
				}
				events.onRemoteIceCandidatesRemoved(candidates);
			} else {
				reportError("Unexpected message: " + data.toString());
			}
		} catch (JSONException e) {
			reportError("Error: " + e.toString());
		}
	}

	public class SignalingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Runs on the thread that delivers the broadcast, so it only posts work to the
			// handler. A heartbeat without a session number counts for every client, and one with
			// a different number is ignored.
			if (broadcastRctMessage.equals(intent.getAction())) {
				handler.post(processDataQueue);
			} else if (broadcastRctHeartbeat.equals(intent.getAction())) {
				String heartbeatSessionNo = intent.getStringExtra(extraSessionNo);
				if (((heartbeatSessionNo == null) || heartbeatSessionNo.isEmpty())
						|| roomConnectionParameters.roomId.equals(heartbeatSessionNo)) {
					handler.post(processRtcHeartBeat);
				}
			}
		}
	}

	public class RtcMessageSender {

		private final String sessionId;
		/**
		 * True while a request is in flight; new messages then wait in rtcDataOut. It is set in
		 * sendRtcMessages and cleared in onTaskComplete when nothing is left or the request
		 * failed.
		 */
		private boolean sending = false;

		public RtcMessageSender (String sessionId) {
			this.sessionId = sessionId;
		}

		public void addRtcMessage (JSONObject rtcMessage) {
			JSONArray arrayToSend = null;
			synchronized (rtcDataOut) {
				String logMsg = "Putting into output queue roomId=%1$s: %2$s";
				Object[] logArgs = {roomConnectionParameters.roomId, rtcMessage.toString()};
				Log2.rootTree.d(logMsg, logArgs);
				rtcDataOut.add(rtcMessage);
				// Example: with no request in flight, adding an offer sends [offer]. Two
				// candidates added before that request completes wait here and go out together as
				// [c1, c2] from onTaskComplete.
				if (!sending) {
					arrayToSend = new JSONArray(rtcDataOut);
					rtcDataOut.clear();
				}
			}
			// The send happens outside the lock so the network call does not hold up other callers
			// of addRtcMessage.
			if ((arrayToSend != null) && (arrayToSend.length() > 0)) {
				sendRtcMessages(arrayToSend);
			}
		}

		private void sendRtcMessages (JSONArray msgArray) {
			JSONObject requestObject = new JSONObject();
			jsonPut(requestObject, "sessionNo", sessionId);
			jsonPut(requestObject, "timeToLive", 0);
			jsonPut(requestObject, "messages", msgArray);
			NetWheel netWheel = NetWheel.getInstance(context);
			// The role picks the target. A monitor sends rtcMsgToCamera via jsonForCameraC with
			// the remote id as cameraId; a camera sends rtcMsgToMonitor via jsonForMonitorC with
			// the remote id as monitorId.
			if (gNotifier.getIAm() == MONITOR) {
				jsonPut(requestObject, "objType", "rtcMsgToCamera");
				jsonPut(requestObject, "cameraId", roomConnectionParameters.remoteId);
				jsonPut(requestObject, "monitorId", gNotifier.getMonitorId());
				sending = true;
				netWheel.sendToCallable("jsonForCameraC", requestObject)
						.addOnCompleteListener(onCompleteListener);
			} else {
				jsonPut(requestObject, "objType", "rtcMsgToMonitor");
				jsonPut(requestObject, "monitorId", roomConnectionParameters.remoteId);
				jsonPut(requestObject, "cameraId", gNotifier.getCameraId());
				sending = true;
				netWheel.sendToCallable("jsonForMonitorC", requestObject)
						.addOnCompleteListener(onCompleteListener);
			}
		}

		private void onTaskComplete (Task<JSONObject> task) {
			if (task.isSuccessful()) {
				JSONArray arrayToSend = null;
				synchronized (rtcDataOut) {
					// Whatever queued up during the request becomes the next batch. Only an empty
					// queue ends the chain by clearing sending, and that happens inside the lock
					// so an add cannot slip in between the check and the clear.
					if (rtcDataOut.size() > 0) {
						arrayToSend = new JSONArray(rtcDataOut);
						rtcDataOut.clear();
					} else {
						sending = false;
					}
				}
				if ((arrayToSend != null) && (arrayToSend.length() > 0)) {
					sendRtcMessages(arrayToSend);
				}
			} else {
				// Clearing sending lets the next addRtcMessage start a new request with whatever
				// is queued by then. The user is shown a toast.
				sending = false;
				Toast.makeText(context, server_error_connect_failed,
						Toast.LENGTH_LONG)
						.show();
			}
		}

		OnCompleteListener<JSONObject> onCompleteListener =
				new OnCompleteListener<JSONObject>() {
					@Override
					public void onComplete (Task<JSONObject> task) {
						onTaskComplete(task);
					}
				};
	}
}
