/*
 * Success listener that holds three captured objects and a kind code; on success it casts them to
 * the types that kind needs and calls the matching handler with the task's result. Kinds 0 to 3
 * call static handlers for export, Drive deletion, geofence removal and battery notification. Kind
 * 4 publishes a rollouts state and kind 5 chooses a sign-in path. Any other kind chains a
 * SuccessContinuation into a TaskCompletionSource. The two three-argument constructors fix kinds 2
 * and 3 and store their arguments in fields that do not follow the order they are passed in.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.firebase.ui.auth.FirebaseUiException;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import cz.renrotix.securitycamera.monitor.AlarmsFragment;
import cz.renrotix.securitycamera.monitor.AlertsExportMedia;
import cz.renrotix.securitycamera.monitor.NotificationBroadcastReceiver;

import java.util.List;
import java.util.concurrent.Executor;

public final class SuccessCallback2 implements OnSuccessListener {
	public final Object secondArg;
	public final Object thirdArg;
	public final Object firstArg;
	public final int kind;

	public SuccessCallback2(GeofenceManager geofenceManager, Context context, String string) {
		// Stores the manager in firstArg, the string in secondArg and the context in thirdArg,
		// which is the layout kind 2 reads.
		this.kind = 2;
		this.firstArg = geofenceManager;
		this.thirdArg = context;
		this.secondArg = string;
	}

	@Override
	public final void onSuccess(Object object) {
		switch(this.kind) {
			case 0:
				// Kind 0: the result is the marked media to export.
				AlarmsFragment.exportMarkedResult((AlarmsFragment)this.firstArg, (String)this.secondArg, (AlertsExportMedia.ImageExportMode)this.thirdArg, (AlarmsFragment.MarkedMedia)object);
				break;
			case 1:
				// Kind 1: thirdArg holds the Drive File and secondArg a List, and the result is
				// another List.
				GDriveSender.postDeleteAlarmsOfDay((GDriveSender)this.firstArg, (File)this.thirdArg, (List)this.secondArg, (List)object);
				break;
			case 2:
				GeofenceManager.onRemoveGeofenceSuccess((GeofenceManager)this.firstArg, (Context)this.thirdArg, (String)this.secondArg, (Void)object);
				break;
			case 3:
				// Kind 3 passes secondArg (battery level) before firstArg (battery status), as the
				// second constructor stored them.
				NotificationBroadcastReceiver.sendStopBattStates((String)this.secondArg, (String)this.firstArg, (Context)this.thirdArg, (Void)object);
				break;
			case 4:
			{
				DuplicateDetector detector = (DuplicateDetector)this.firstArg;
				Task task = (Task)this.secondArg;
				RolloutsStateSubscriber updatesListener = (RolloutsStateSubscriber)this.thirdArg;
				// The listener's own result is not used; the snapshot is read from the captured
				// task instead.
				ConfigSnapshot ignoredValue = (ConfigSnapshot)object;

				try {
					// A null snapshot publishes nothing.
					ConfigSnapshot result = (ConfigSnapshot)task.getResult();
					if (result != null) {
						// The state is built on this thread and handed to the subscriber through
						// the detector's executor.
						RolloutsState updatesObject = ((RolloutsStateFactory) detector.stateFactory).getRolloutsState(result);
						((Executor)detector.executor).execute(new DispatchRunnable(updatesListener, updatesObject, 1));
					}
				} catch (FirebaseRemoteConfigException e) {
					// The failure is logged and swallowed, so the subscriber keeps getting later
					// updates.
					Log.w("FirebaseRemoteConfig", "Exception publishing RolloutsState to subscriber. Continuing to listen for changes.", e);
				}
				break;
			}
			case 5:
			{
				TaskSource source = (TaskSource)this.firstArg;
				ViewState viewState = (ViewState)this.secondArg;
				AuthResponse response = (AuthResponse)this.thirdArg;
				List providers = (List)object;
				// Kind 5 completes sign-in with the captured response if the current provider is
				// returned, fails with code 3 on an empty list, and otherwise starts sign-in with
				// the first provider; ["password", "phone"] starts with "password".
				if (providers.contains(viewState.getProviderId())) {
					source.completeSignIn(response);
				} else if (providers.isEmpty()) {
					source.setResult(ResultState.forFailure(new FirebaseUiException(3, "No supported providers.")));
				} else {
					source.startSignIn((String)providers.get(0), viewState);
				}
				break;
			}
			default:
			{
				SuccessContinuation continuation = (SuccessContinuation)this.firstArg;
				TaskCompletionSource source = (TaskCompletionSource)this.secondArg;
				CancellationTokenSource cancellationTokenSource = (CancellationTokenSource)this.thirdArg;
				ContinuationInput dataSource = (ContinuationInput)object;

				Task continuationTask;
				try {
					// If the continuation throws, the source fails at once and no listeners are
					// attached.
					continuationTask = continuation.then(dataSource);
				} catch (RuntimeExecutionException e) {
					// A RuntimeExecutionException is unwrapped, so the source fails with its cause
					// whenever that cause is an Exception.
					if (e.getCause() instanceof Exception) {
						source.setException((Exception)e.getCause());
					} else {
						source.setException(e);
					}

					return;
				} catch (Exception e) {
					source.setException(e);
					return;
				}

				// Success and failure of the continuation task go to the source; cancellation
				// cancels the captured token source instead.
				continuationTask.addOnSuccessListener(new LoadCallback(source, 25));
				continuationTask.addOnFailureListener(new FailureForwarder(source, 0));
				continuationTask.addOnCanceledListener(() -> {
					cancellationTokenSource.cancel();
				});
			}
		}

	}

	/**
	 * Fixes kind 3, with batteryStatus stored in firstArg and batteryLevel in secondArg.
	 */
	public SuccessCallback2(Context context, String batteryLevel, String batteryStatus) {
		this.kind = 3;
		this.secondArg = batteryLevel;
		this.firstArg = batteryStatus;
		this.thirdArg = context;
	}

	/**
	 * The caller picks the kind and must pass objects of the types that kind casts to, or
	 * onSuccess throws ClassCastException.
	 */
	public SuccessCallback2(Object obj, Object obj2, Object obj3, int i) {
		this.kind = i;
		this.firstArg = obj;
		this.secondArg = obj2;
		this.thirdArg = obj3;
	}
}
