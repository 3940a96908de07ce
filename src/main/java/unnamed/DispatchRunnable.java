/*
 * Runs one of thirty deferred actions chosen by kind, applied to a target and an argument stored
 * at construction and cast per kind, so each kind must be paired with matching runtime types. Most
 * kinds forward to a method on the target or a static helper. A few hold logic inline: logging and
 * closing a managed stream, batching app events and scheduling their flush, retry bookkeeping for
 * error codes, detecting which optional classes are present, and completing a TaskCompletionSource
 * from a Callable.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.tasks.TaskCompletionSource;

import cz.renrotix.securitycamera.monitor.AlarmsFragment;
import cz.renrotix.securitycamera.monitor.AlertsActivity;
import cz.renrotix.securitycamera.monitor.CamPrefEventsActivity;
import cz.renrotix.securitycamera.monitor.DayMediaList;
import cz.renrotix.securitycamera.monitor.FirestoreImagesObserver;
import cz.renrotix.securitycamera.monitor.RtdbImagesObserver;
import cz.renrotix.securitycamera.monitor.VideoMedia;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;

public final class DispatchRunnable implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   /**
    * Fixes kind 26, which decodes a bitmap from the URL argument into the task source.
    */
   public DispatchRunnable(String argument, TaskCompletionSource target) {
      this.kind = 26;
      this.argument = argument;
      this.target = target;
   }

   public DispatchRunnable(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Used by kind 20: after the empty lock pass, builds an event from the tracker's current item
    * and sends it with 1013 and an IndexedConsumer(20).
    */
   private void dispatchMessage() {
      PendingCallback callback = (PendingCallback) this.target;

      // acquire and release the lock so pending updates become visible
      synchronized ((SyncTarget) this.argument) {

      }

      PlayerListener listener = (PlayerListener) callback.listener;
      String tag = PlayerConstants.LOG_TAG;
      MessageBus bus = listener.player.analytics;
      bus.send(bus.createEvent((Item) bus.tracker.currentItem), 1013, new IndexedConsumer(20));
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            ApiResultDispatcher.deliverResult((ApiResultDispatcher) this.target, (String) this.argument);
            return;
         case 1: {
            StreamCallback callback = (StreamCallback) this.target;
            Object message = this.argument;
            ManagedStream stream = (ManagedStream) callback.stream;
            // The identity hash, printed in hex, lets log lines from different streams be told
            // apart; the message is logged before it reaches onNext.
            LogUtil.log(1, stream.getClass().getSimpleName(), "(%x) Stream received: %s",
                  System.identityHashCode(stream), message);
            stream.onNext(message);
            return;
         }
         case 2: {
            StreamCallback callback = (StreamCallback) this.target;
            HeaderMetadata metadata = (HeaderMetadata) this.argument;
            ManagedStream stream = (ManagedStream) callback.stream;
            HashMap headers = new HashMap<>();
            Set names;
            // Empty metadata yields the shared empty set; otherwise each name's bytes become a
            // String through the hibyte constructor, so each byte maps to one char, and the set is
            // wrapped read-only.
            if (metadata.size == 0) {
               names = Collections.EMPTY_SET;
            } else {
               HashSet collected = new HashSet<>(metadata.size);
               for (int i = 0; i < metadata.size; i++) {
                  collected.add(new String(metadata.nameAt(i), 0));
               }
               names = Collections.unmodifiableSet(collected);
            }

            for (String name : (Set<String>) names) {
               // Only names whose lower-cased form is in LOGGED_HEADERS are copied; Locale.ENGLISH
               // keeps the lower-casing independent of the device locale.
               if (StreamHeaders.LOGGED_HEADERS.contains(name.toLowerCase(Locale.ENGLISH))) {
                  ValueMarshaller marshaller = HeaderMetadata.STRING_MARSHALLER;
                  BitSet validChars = HeaderKeyBase.VALID_CHARS;
                  headers.put(name, (String) metadata.get(new HeaderKey(name, marshaller)));
               }
            }

            // Nothing is logged when no header name matched.
            if (!headers.isEmpty()) {
               LogUtil.log(1, stream.getClass().getSimpleName(), "(%x) Stream received headers: %s",
                     System.identityHashCode(stream), headers);
            }

            return;
         }
         case 3: {
            StreamCallback callback = (StreamCallback) this.target;
            ConnectivityStatus status = (ConnectivityStatus) this.argument;
            boolean ok = status.isOk();
            ManagedStream stream = (ManagedStream) callback.stream;
            // A normal close logs at level 1, any other status at level 2 with the status itself.
            if (ok) {
               LogUtil.log(1, stream.getClass().getSimpleName(), "(%x) Stream closed.", System.identityHashCode(stream));
            } else {
               LogUtil.log(2, stream.getClass().getSimpleName(), "(%x) Stream closed with status: %s.",
                     System.identityHashCode(stream), status);
            }

            // The stream must already be started; checkState receives that condition and its
            // message before close runs.
            AnimatorEndListener.checkState(stream.isStarted(), "Can't handle server close on non-started stream!");
            // The stream is closed in the Error state even when the status is OK.
            stream.close(StreamState.Error, status);
            return;
         }
         case 4:
         AlertsActivity.scrollNormalToHeader((AlertsActivity)this.target, (String)this.argument);
         return;
         case 5:
         AlertsActivity.regroupAlarmsListener((AlertsActivity)this.target, (AlarmGroup)this.argument);
         return;
         case 6:
         AlarmsFragment.collectMarkedMedia((AlarmsFragment)this.target, (TaskCompletionSource)this.argument);
         return;
         case 7:
         VideoPlayerHelper.onUrlReady((VideoPlayerHelper)this.target, (String)this.argument);
         return;
         case 8:
         VideoPlayerHelper.Loader.onVideoLoaded((VideoPlayerHelper.Loader)this.target, (VideoMedia)this.argument);
         return;
         case 9:
         FirestoreImagesObserver.setImagesResult((FirestoreImagesObserver)this.target, (DayMediaList)this.argument);
         return;
         case 10:
         RtdbImagesObserver.postRtdbImagesResult((RtdbImagesObserver)this.target, (DayMediaList)this.argument);
         return;
         case 11:
         ((ResultSink)this.target).deliver(((ErrorResult2)this.argument).tag);
         return;
         case 12:
         ((ResultSink)this.target).deliver(((ValueResult)this.argument).value);
         return;
         case 13: {
            SerialTaskQueue queue = (SerialTaskQueue)this.target;
            Runnable task = (Runnable)this.argument;

            // scheduleNext sits in finally so the queue keeps advancing even when the task throws.
            try {
               task.run();
            } finally {
               queue.scheduleNext();
            }

            return;
         }
         case 14: {
            AppEventKey key = (AppEventKey)this.target;
            LoggedEvent event = (LoggedEvent)this.argument;
            // Skipped when EventQueue is in the guard's disabled set; any Throwable below goes to
            // the guard instead of leaving run().
            if (!InstrumentationGuard.disabledClasses.contains(EventQueue.class)) {
               try {
                  // Throws NullPointerException when key is null, which the guard then handles.
                  key.getClass();
                  EventCollection collection = EventQueue.eventCollection;
                  synchronized (collection) {
                     // Lookup and append happen under the collection's lock; an event whose key
                     // has no batch is dropped.
                     EventBatch batch = collection.getEventsForKey(key);
                     if (batch != null) {
                        batch.addEvent(event);
                     }
                  }

                  String tag = EventsLoggerImpl.TAG;
                  // Unless flush mode is 2, a count above 100 (101 events, for example) triggers
                  // flush(5) right away; otherwise a flush is scheduled 15 seconds out only if
                  // none is pending, so a burst of events shares one scheduled flush.
                  if (EventsSettings.getFlushMode() != 2 && EventQueue.eventCollection.getEventCount() > 100) {
                     EventQueue.flush(5);
                  } else if (EventQueue.scheduledFuture == null) {
                     EventQueue.scheduledFuture = EventQueue.executor.schedule(EventQueue.flushRunnable, 15L, TimeUnit.SECONDS);
                  }
               } catch (Throwable e) {
                  InstrumentationGuard.handleThrowable(EventQueue.class, e);
               }
            }

            return;
         }
         case 15: {
            AppEventKey key = (AppEventKey)this.target;
            EventBatch batch = (EventBatch)this.argument;
            if (!InstrumentationGuard.disabledClasses.contains(EventQueue.class)) {
               try {
                  AnimatorEndListener.persistEvents(key, batch);
               } catch (Throwable e) {
                  InstrumentationGuard.handleThrowable(EventQueue.class, e);
               }
            }

            return;
         }
         case 16: {
            Integer code = (Integer)this.target;
            List items = (List)this.argument;
            // Only codes absent from ignoredCodes and present in retryCodes count. The items go
            // back to the head of the pending list while retryCount is 0 to 4, raising it to 1
            // through 5; a call that finds it at 5 clears the list and resets the counter to 0.
            if (!ListAccessKt.contains(ErrorCodeCache.ignoredCodes, code) && ListAccessKt.contains(ErrorCodeCache.retryCodes, code)) {
               if (ErrorCodeCache.retryCount >= 5) {
                  ErrorCodeCache.pendingItems().clear();
                  ErrorCodeCache.retryCount = 0;
               } else {
                  ErrorCodeCache.pendingItems().addAll(0, (Collection)items);
                  ErrorCodeCache.retryCount++;
               }
            }

            return;
         }
         case 17: {
            Context context = (Context)this.target;
            EventsLoggerImpl logger = (EventsLoggerImpl)this.argument;
            Bundle bundle = new Bundle();
            // classNames and keys are parallel arrays: index i of one matches index i of the other
            // and bit i of the mask.
            String[] classNames = {"com.facebook.core.Core", "com.facebook.login.Login", "com.facebook.share.Share",
                  "com.facebook.places.Places", "com.facebook.messenger.Messenger",
                  "com.facebook.applinks.AppLinks", "com.facebook.marketing.Marketing",
                  "com.facebook.gamingservices.GamingServices", "com.facebook.all.All",
                  "com.android.billingclient.api.BillingClient",
                  "com.android.vending.billing.IInAppBillingService"};
            String[] keys = {"core_lib_included", "login_lib_included", "share_lib_included",
                  "places_lib_included", "messenger_lib_included", "applinks_lib_included",
                  "marketing_lib_included", "gamingservices_lib_included", "all_lib_included",
                  "billing_client_lib_included", "billing_service_lib_included"};
            int bitmask = 0;
            // A class that loads sets its key to 1 and bit i; a missing class leaves both unset.
            // If only the first and third classes load, bitmask is 1 + 4 = 5.
            for (int i = 0; i < 11; i++) {
               String className = classNames[i];
               String key = keys[i];
               try {
                  Class.forName(className);
                  bundle.putInt(key, 1);
                  bitmask |= 1 << i;
               } catch (ClassNotFoundException e) {
               }
            }

            SharedPreferences preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0);
            // The stored mask reads as 0 when absent. The event is logged only when the mask
            // changed, and the new mask is saved first, so an unchanged set of classes logs
            // nothing on later runs.
            if (preferences.getInt("kitsBitmask", 0) != bitmask) {
               preferences.edit().putInt("kitsBitmask", bitmask).apply();
               logger.logInternalEvent(bundle, "fb_sdk_initialize");
            }

            return;
         }
         case 18: {
            TaskCompletionSource taskSource = (TaskCompletionSource)this.target;
            Callable callable = (Callable)this.argument;

            // The callable's return value completes the task; any Exception fails the task instead
            // and is also passed to ErrorReporter.
            try {
               taskSource.setResult(callable.call());
            } catch (Exception e) {
               taskSource.setException(e);
               ErrorReporter.report(e);
            }

            return;
         }
         case 19: {
            Context context = (Context)this.target;
            AudioInitCallback callback = (AudioInitCallback)this.argument;
            // The audio service is stored in a static field before onReady, so the callback can
            // rely on it.
            AndroidAudioPlayer.audioManager = (AudioManager)context.getSystemService("audio");
            callback.onReady();
            return;
         }
         case 20:
         dispatchMessage();
         return;
         case 21: {
            GuardedRunner runner = (GuardedRunner)this.target;
            try {
               ((Runnable)this.argument).run();
            } finally {
               // The permit is released whether the runnable returns normally or throws.
               runner.semaphore.release();
            }
            return;
         }
         case 22: {
            ViewSnapshotHandler snapshotHandler = (ViewSnapshotHandler)this.target;
            // The updater's result replaces the stored state and is what the posted StateRunnable
            // carries.
            Object state = snapshotHandler.state = ((StateUpdater)this.argument).apply(snapshotHandler.state);
            StateRunnable stateRunnable = new StateRunnable(snapshotHandler, state, 1);
            HandlerWrapper wrapper = (HandlerWrapper)snapshotHandler.handler;
            // Posts only while the handler's looper thread is alive; otherwise the new state is
            // stored but not posted.
            if (wrapper.handler.getLooper().getThread().isAlive()) {
               wrapper.post(stateRunnable);
            }

            return;
         }
         case 23:
         CamPrefEventsActivity.bindEvent((EventsAdapter)this.target, (CameraUtils.EventItem)this.argument);
         return;
         case 24: {
            View view = (View)this.target;
            UiHelper.updateView((Context)this.argument, view);
            return;
         }
         case 25:
         SharingFragment.setImageBitmapOnView((ImageView)this.target, (Bitmap)this.argument);
         return;
         case 26:
         SharingFragment.decodeBitmapFromUrl((String)this.argument, (TaskCompletionSource)this.target);
         return;
         case 27:
         CamRtcCall.runCriticalError((CamRtcCall)this.target, (String)this.argument);
         return;
         case 28:
         CamRtcCall.runRemoteIceCandidate((CamRtcCall)this.target, (IceCandidate)this.argument);
         return;
         // Any kind above 28 lands here and is treated as a heartbeat timeout.
         default:
            CamRtcCall.runHeartbeatTimeout((CamRtcCall)this.target, (RoomSessionInfo)this.argument);
      }
   }
}
