/*
 * A single OnCompleteListener class serves many unrelated tasks. The type chosen at construction
 * selects the handler that receives the finished Task, and target is cast to the class that branch
 * expects. Most branches forward to a static method, while the credential and save branches
 * inspect the task themselves.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.data.model.PendingIntentRequiredException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.internal.auth_api.zbe;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.entree.DecideActivity;
import cz.renrotix.securitycamera.entree.ScreenSlideActivity;
import cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

public final class SwitchingCompleteListener implements OnCompleteListener {
    /**
     * Selects the branch in onComplete; any value outside 0 to 14 falls to the default branch.
     */
    public final int type;
    /**
     * Its runtime class must match the branch chosen by type, for example a File for 5; a mismatch
     * throws ClassCastException at completion.
     */
    public final Object target;

    public SwitchingCompleteListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.type) {
            case 0:
                CamPrefEventsDaysActivity.runDownloadServerLogsResult((CamPrefEventsDaysActivity) this.target, task);
                return;
            case 1:
                CompletionTarget.handleTaskResult((CompletionTarget) this.target, task);
                return;
            case 2:
                CamPreferencesFragment.onLocationSettingsResult((CamPreferencesFragment) this.target, task);
                return;
            case 3:
                CameraStates.handleStartLocationUpdates((CameraStates) this.target, task);
                return;
            case 4:
                CamStatusActivity.onLogoutComplete((CamStatusActivity) this.target, task);
                return;
            case 5:
                CameraStorage.deleteTempAlarmImage((File) this.target, task);
                return;
            case 6:
                AppConfig.forwardFetchResult((AppConfig) this.target, task);
                return;
            case 7:
                DecideActivity.onLogOutComplete((DecideActivity) this.target, task);
                return;
            case 8:
                FbTokenHelper.onTokenTaskComplete((Context) this.target, task);
                return;
            case 9:
                AppRtcClient.TaskHandler.onTaskComplete((AppRtcClient.TaskHandler) this.target, task);
                return;
            case 10:
                ScreenSlideActivity.forwardLoginFailedSignOut((ScreenSlideActivity) this.target, task);
                return;
            case 11:
                CredentialViewModel credentialViewModel = (CredentialViewModel) this.target;
                try {
                    // getResult rethrows a failed task's ApiException; on success the result is
                    // unwrapped through TaskResponse and zbe to reach the credential.
                    credentialViewModel.handleCredential(((zbe) ((TaskResponse) ((Task<?>) task).getResult(ApiException.class)).result).getCredential());
                } catch (ResolvableApiException e) {
                    // 6: the error can be resolved by the user
                    if (e.getStatusCode() == 6) {
                        // Fails with code 101, carrying a value taken from the exception's status;
                        // any other resolvable code falls back to onNoCredential.
                        credentialViewModel.setResult(ResultState.forFailure(new PendingIntentRequiredException(101, e.getStatus().c)));
                    } else {
                        credentialViewModel.onNoCredential();
                    }
                } catch (ApiException e2) {
                    // A non-resolvable API error also counts as no credential, not as a failure
                    // result.
                    credentialViewModel.onNoCredential();
                }
                return;
            case 12:
                AppViewModel appViewModel = (AppViewModel) this.target;
                // On success the view model's current state is sent back as the result.
                if (task.isSuccessful()) {
                    appViewModel.setResult(ResultState.forSuccess(appViewModel.state));
                    return;
                } else if (task.getException() instanceof ResolvableApiException) {
                    ApiException exception = (ResolvableApiException) task.getException();
                    // A resolvable failure uses code 100, unlike the 101 used by the credential
                    // branch.
                    appViewModel.setResult(ResultState.forFailure(new PendingIntentRequiredException(100, exception.getStatus().c)));
                    return;
                } else {
                    // Any other failure, including a null exception, is logged and reported as a
                    // FirebaseUiException with code 0.
                    Log.w("SmartLockViewModel", "Non-resolvable exception: " + task.getException());
                    appViewModel.setResult(ResultState.forFailure(new FirebaseUiException(0, "Error when saving credential.", task.getException())));
                    return;
                }
            case 13:
                MathUtils.onIntentComplete((Intent) this.target);
                return;
            // Completes the target's source with null whether or not the task succeeded.
            case 14:
                ((PendingCompletion) this.target).source.trySetResult(null);
                return;
            // cancel(false) leaves a future that is already running uninterrupted.
            default:
                ((ScheduledFuture) this.target).cancel(false);
                return;
        }
    }
}
