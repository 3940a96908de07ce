/*
 * Packs one deferred call into a Runnable: kind picks a branch of run, first is the object acted
 * on and second is its single argument, each cast to the type that branch expects. Most branches
 * forward to a static helper of the camera box, WebRTC peer connection or image preview classes,
 * so the task can be posted to an executor or handler and run later. Some branches do their work
 * inline: classifying the active network, notifying work listeners, restarting remote streams,
 * sending a report, releasing a latch, semaphore or completion signal, and removing a
 * subscription.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import cz.renrotix.securitycamera.monitor.CameraBoxViewHolder;
import cz.renrotix.securitycamera.monitor.ImagesPreviewFragment;
import cz.renrotix.securitycamera.webrtc.PeerConnectionManager;

public final class CallbackTask implements Runnable {
    /**
     * Selects the branch in run; values 0 to 28 have their own case and any other value takes the
     * default branch.
     */
    public final int kind;
    /**
     * Receiver of the call; its expected class depends on kind, and a mismatch only shows up as a
     * ClassCastException when run executes.
     */
    public final Object first;
    /**
     * Argument for the call, cast per kind just like first; for kind 26 it is the key removed from
     * the subscription registry.
     */
    public final Object second;

    public CallbackTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        // Both payloads are read into locals once so each case can cast them to its own type.
        Object obj = this.second;
        Object obj2 = this.first;
        switch (this.kind) {
            case 0:
                CameraBoxViewHolder.loadCachedHotImage((CameraBoxViewHolder) obj2, (File) obj);
                return;
            case 1:
                CameraBoxViewHolder.applyHotImageBitmap((CameraBoxViewHolder) obj2, (Bitmap) obj);
                return;
            case 2:
                NetworkTypeMonitor networkTypeMonitor = (NetworkTypeMonitor) obj2;
                Context context = (Context) obj;
                // Subscribes to connectivity change broadcasts through a new KindedReceiver of
                // kind 6 that wraps the monitor.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(new KindedReceiver(networkTypeMonitor, 6), intentFilter);
                return;
            case 3:
                KindedReceiver receiver = (KindedReceiver) obj2;
                Context context2 = (Context) obj;
                NetworkTypeMonitor typeMonitor = (NetworkTypeMonitor) receiver.target;
                // Classifies the active network into a numeric code for updateNetworkType; the
                // code stays 0 when the connectivity service is missing or reading the active
                // network throws SecurityException.
                ConnectivityManager connectivityManager = (ConnectivityManager) context2.getSystemService("connectivity");
                int i2 = 0;
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = null;
                    boolean permitted = true;
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException unused) {
                        permitted = false;
                    }
                    if (permitted) {
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            i2 = 1;
                        } else {
                            int type = activeNetworkInfo.getType();
                            // Top-level ConnectivityManager types: Wi-Fi (1) gives 2, WiMAX (6)
                            // gives 5, Ethernet (9) gives 7, the mobile variants 0, 4 and 5 go on
                            // to the subtype switch, and any other type gives 8.
                            if (type == 1) {
                                i2 = 2;
                            } else if (type == 6) {
                                i2 = 5;
                            } else if (type == 9) {
                                i2 = 7;
                            } else if (type != 0 && type != 4 && type != 5) {
                                i2 = 8;
                            } else {
                                // Subtypes are TelephonyManager network types: GPRS and EDGE (1,
                                // 2) give 3, the other listed types give 4, LTE (13) gives 5,
                                // IWLAN (18) gives 2, NR (20) gives 9 only on API 29 and above and
                                // otherwise leaves 0, and unlisted subtypes such as 16 give 6.
                                // Example: a connected mobile network with subtype 13 ends with
                                // code 5.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        i2 = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        i2 = 4;
                                        break;
                                    case 13:
                                        i2 = 5;
                                        break;
                                    case 18:
                                        i2 = 2;
                                        break;
                                    case 20:
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            i2 = 9;
                                        }
                                        break;
                                    default:
                                        i2 = 6;
                                        break;
                                }
                            }
                        }
                    }
                }
                // Only code 5 on API 31 or later goes on to the telephony step; every other result
                // is reported at once.
                if (Build.VERSION.SDK_INT < 31 || i2 != 5) {
                    typeMonitor.updateNetworkType(i2);
                    return;
                }
                try {
                    // Registers a DisplayInfoCallback for the monitor on the monitor's executor
                    // and unregisters it straight after; if either call throws a RuntimeException,
                    // such as a null telephony service or a denied permission, code 5 is reported
                    // directly instead.
                    TelephonyManager telephonyManager = (TelephonyManager) context2.getSystemService("phone");
                    DisplayInfoCallback callback = new DisplayInfoCallback(typeMonitor);
                    telephonyManager.registerTelephonyCallback(typeMonitor.executor, callback);
                    telephonyManager.unregisterTelephonyCallback(callback);
                    return;
                } catch (RuntimeException unused2) {
                    typeMonitor.updateNetworkType(5);
                    return;
                }
            case 4:
                PeerConnectionClient.runRemoveRemoteIceCandidates((PeerConnectionClient) obj2, (IceCandidate[]) obj);
                return;
            case 5:
                PeerConnectionClient.runCreateFactory((PeerConnectionClient) obj2, (PeerConnectionFactory.Options) obj);
                return;
            case 6:
                PeerConnectionClient.runStartCapture((PeerConnectionClient) obj2, (CameraVideoCapturer.StartupValues) obj);
                return;
            case 7:
                PeerConnectionClient.runAddRemoteIceCandidate((PeerConnectionClient) obj2, (IceCandidate) obj);
                return;
            case 8:
                PeerConnectionClient.runSetRemoteDescription((PeerConnectionClient) obj2, (SessionDescription) obj);
                return;
            case 9:
                PeerConnectionClient.runSetVideoMaxBitrate((PeerConnectionClient) obj2, (Integer) obj);
                return;
            case 10:
                PeerConnectionClient.ConnectionObserver.runIceConnectionChange((PeerConnectionClient.ConnectionObserver) obj2, (PeerConnection.IceConnectionState) obj);
                return;
            case 11:
                PeerConnectionClient.ConnectionObserver.runIceCandidatesRemoved((PeerConnectionClient.ConnectionObserver) obj2, (IceCandidate[]) obj);
                return;
            case 12:
                PeerConnectionClient.ConnectionObserver.runIceCandidate((PeerConnectionClient.ConnectionObserver) obj2, (IceCandidate) obj);
                return;
            case 13:
                PeerConnectionClient.SessionObserver.reportError((PeerConnectionClient.SessionObserver) obj2, (String) obj);
                return;
            case 14:
                PeerConnectionManager.runRemoveRemoteIceCandidates((PeerConnectionManager) obj2, (IceCandidate[]) obj);
                return;
            case 15:
                PeerConnectionManager.runSetRemoteDescription((PeerConnectionManager) obj2, (SessionDescription) obj);
                return;
            case 16:
                PeerConnectionManager.runCreateFactory((PeerConnectionManager) obj2, (PeerConnectionFactory.Options) obj);
                return;
            case 17:
                PeerConnectionManager.runAddRemoteIceCandidate((PeerConnectionManager) obj2, (IceCandidate) obj);
                return;
            case 18:
                PeerConnectionManager.ConnectionObserver.runIceConnectionChange((PeerConnectionManager.ConnectionObserver) obj2, (PeerConnection.IceConnectionState) obj);
                return;
            case 19:
                PeerConnectionManager.ConnectionObserver.runIceCandidatesRemoved((PeerConnectionManager.ConnectionObserver) obj2, (IceCandidate[]) obj);
                return;
            case 20:
                PeerConnectionManager.ConnectionObserver.runIceCandidate((PeerConnectionManager.ConnectionObserver) obj2, (IceCandidate) obj);
                return;
            case 21:
                ImagesPreviewFragment.runRemovalAnimation((ImagesPreviewFragment) obj2, (PreviewImage) obj);
                return;
            case 22:
                WorkProcessor processor = (WorkProcessor) obj2;
                WorkKey workKey = (WorkKey) obj;
                // Calls onExecuted(workKey, false) on each outer listener while holding the
                // processor's lock, so every listener callback runs inside that lock.
                synchronized (processor.lock) {
                    ArrayList listeners = processor.outerListeners;
                    int size = listeners.size();
                    int index = 0;
                    while (index < size) {
                        Object listener = listeners.get(index);
                        index++;
                        ((ExecutionCallback) listener).onExecuted(workKey, false);
                    }
                }
                return;
            case 23:
                RemoteSync remoteSync = (RemoteSync) obj2;
                NetworkReachability reachability = (NetworkReachability) obj;
                OnlineStatus onlineStatus = (OnlineStatus) remoteSync.onlineState;
                // Restarts the streams only when networkEnabled is set and the new reachability
                // disagrees with the current state: REACHABLE while the state matches ordinal 2,
                // or UNREACHABLE while it matches ordinal 3, counts as no change and returns
                // without restarting.
                if ((!reachability.equals(NetworkReachability.REACHABLE) || !EnumOrdinals.matches(onlineStatus.state, 2)) && ((!reachability.equals(NetworkReachability.UNREACHABLE) || !EnumOrdinals.matches(onlineStatus.state, 3)) && remoteSync.networkEnabled)) {
                    DebugLog.log(1, "RemoteStore", "Restarting streams for network reachability change.");
                    remoteSync.restartNetwork();
                    return;
                }
                return;
            case 24:
                ReportSender reportSender = (ReportSender) obj2;
                CountDownLatch latch = (CountDownLatch) obj;
                try {
                    // Re-targets the transport's context at HIGHEST priority and hands it to the
                    // shared TransportHub uploader with argument 1.
                    LocalBroadcaster transport = reportSender.transport;
                    SendPriority priority = SendPriority.HIGHEST;
                    TransportTarget target = ((TransportTarget) transport.context).withPriority(priority);
                    TransportHub.getInstance().uploader.upload(target, 1);
                } catch (Exception unused3) {
                    // a failed send must not keep the latch from being released
                }
                latch.countDown();
                return;
            case 25:
                ((TypefaceHolder) obj2).applyTypeface((Typeface) obj);
                return;
            case 26:
                unregister();
                return;
            case 27:
                GatedExecutor gatedExecutor = (GatedExecutor) obj2;
                // The permit is released in finally, so a runnable that throws still frees its
                // slot in the semaphore and does not block the next gated task.
                try {
                    ((Runnable) obj).run();
                } finally {
                    ((Semaphore) gatedExecutor.semaphore).release();
                }
                return;
            case 28:
                ((EventDispatcher) ((DispatchHost) obj2).dispatcher).dispatch((DispatchEvent) obj, 3);
                return;
            default:
                // Any kind without its own case lands here: the runnable runs and completion is
                // signalled in finally, so waiters are released even when it throws, while the
                // exception still propagates out of run.
                Runnable runnable = (Runnable) obj2;
                CompletionSignal completionSignal = (CompletionSignal) obj;
                try {
                    runnable.run();
                    return;
                } finally {
                    completionSignal.signal();
                }
        }
    }

    /**
     * Drops the key held in second from the registry's map and queue and releases it through the
     * shared ObjectReleaser, all under the owner's monitor so the three updates happen together
     * for other code that takes that lock. A null key fails the NullChecks call before the lock is
     * taken.
     */
    private final void unregister() {
        SubscriptionRegistry registry = (SubscriptionRegistry) this.first;
        Object obj = this.second;
        NullChecks.checkNotNull(obj);
        synchronized (((LockHolder) registry.owner).monitor) {
            ((HashMap) registry.entries).remove(obj);
            ((ConcurrentLinkedQueue) registry.queue).remove(obj);
            ObjectReleaser.shared.release(obj);
        }
    }
}
