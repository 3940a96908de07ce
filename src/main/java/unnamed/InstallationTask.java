/*
 * Runs one installation job on a worker thread, with the job type picked by an integer. Types 0
 * and 1 both just call registerInstallation. Any other type reads the stored entry under a shared
 * lock. It then registers or refreshes that entry, persists the result and notifies listeners.
 * Last, it reports an outcome based on the new entry's status.
 */
package unnamed;

import com.google.firebase.installations.FirebaseInstallationsException;

import java.io.IOException;

public final class InstallationTask implements Runnable {
    public final int taskType;
    public final InstallationsManager installations;

    public InstallationTask(InstallationsManager installationsManager, int taskType) {
        this.taskType = taskType;
        this.installations = installationsManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        InstallationEntry installationEntry;
        InstallationEntry installationEntry2;
        int taskType = this.taskType;
        InstallationsManager installationsManager = this.installations;
        switch (taskType) {
            case 0:
                installationsManager.registerInstallation();
                return;
            case 1:
                installationsManager.registerInstallation();
                return;
            default:
                // The store read happens under the global LOCK while an acquired handle is held,
                // and that handle is released in the finally block even if read throws. The
                // acquire call may return null, so the release is guarded.
                synchronized (InstallationsManager.LOCK) {
                    InstallationContext installationContext = installationsManager.context;
                    installationContext.ensureReady();
                    AnimationListener animationListenerAcquire = AnimationListener.acquire(installationContext.context);
                    try {
                        installationEntry = installationsManager.store.read();
                    } finally {
                        if (animationListenerAcquire != null) {
                            animationListenerAcquire.release();
                        }
                    }
                }
                try {
                    // Entries with status 5 or 3 go straight to registerFid. Any other status must
                    // first pass the validator, and an invalid entry ends the job without
                    // persisting or notifying anything.
                    if (installationEntry.status != 5 && installationEntry.status != 3) {
                        if (!installationsManager.validator.isValid(installationEntry)) {
                            return;
                        }
                        installationEntry2 = installationsManager.refreshEntry(installationEntry);
                    } else {
                        installationEntry2 = installationsManager.registerFid(installationEntry);
                    }
                } catch (FirebaseInstallationsException e) {
                    installationsManager.handleError(e);
                    return;
                }
                // Persisting comes before notifying, so listeners see the old and new entries only
                // after the new one is stored.
                installationsManager.persistResponse(installationEntry2);
                installationsManager.notifyResult(installationEntry, installationEntry2);
                if (installationEntry2.status == 4) {
                    installationsManager.onAuthTokenRefreshed(installationEntry2.authToken);
                }
                // Status 5 raises a generic installations error, and status 2 or 1 raises the
                // IOException below. Every other status, including 4 after its token callback,
                // reaches onUnexpectedStatus.
                int status = installationEntry2.status;
                if (status == 5) {
                    installationsManager.handleError(new FirebaseInstallationsException());
                    return;
                } else if (status == 2 || status == 1) {
                    installationsManager.handleError(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
                    return;
                } else {
                    installationsManager.onUnexpectedStatus(installationEntry2);
                    return;
                }
        }
    }
}
