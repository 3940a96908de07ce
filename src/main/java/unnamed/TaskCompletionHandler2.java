/*
 * Task completion listener whose behaviour depends on kind, with the three captured objects cast
 * differently in each case. Case 0 turns a token result into a profile result, and case 1 clears
 * session data and then reports sign-in. Case 2 builds authorization and AppCheck headers and
 * opens a call stream, while case 3 starts an RPC call with client metadata headers. Cases 4 and 5
 * forward to monitor screen handlers. Any other kind runs a Continuation and completes a
 * TaskCompletionSource with its outcome.
 */
package unnamed;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.internal.api.FirebaseNoSignedInUserException;

import cz.renrotix.securitycamera.monitor.CameraItem;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.MonitorViewModel;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskCompletionHandler2 implements OnCompleteListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskCompletionHandler2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }


    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0 -> {
                ResultViewModel listener = (CredentialViewModel) this.first;
                String email = (String) this.second;
                Credential credential = (Credential) this.third;
                // Calling getClass makes a null view model throw before the task is inspected.
                listener.getClass();
                // On success, the task's String result becomes the token in an AccountProfile
                // built with the captured email. On failure, the task's exception becomes the
                // failure state.
                if (task.isSuccessful()) {
                    String token = (String) task.getResult();
                    String name = credential.b;
                    Uri photoUrl = credential.c;
                    listener.setResult(ResultState.success(new AccountProfile(token, email, null, name, photoUrl)));
                } else {
                    listener.setResult(ResultState.failure(task.getException()));
                }
            }
            case 1 -> {
                SignInViewModel viewModel = (SignInViewModel) this.first;
                SessionCleaner repository = (SessionCleaner) this.second;
                SignInResponse config = (SignInResponse) this.third;
                Application application = viewModel.getApplication();
                repository.getClass();
                // Session data is cleared whether the task succeeded or not, and before either
                // outcome is reported.
                SessionCleaner.clear(application);
                if (task.isSuccessful()) {
                    viewModel.onSignedIn(config);
                } else {
                    viewModel.setResult(ResultState.failure(task.getException()));
                }
            }
            case 2 -> {
                Task tokenTask = (Task) this.first;
                HeaderApplier callback = (HeaderApplier) this.second;
                Task appCheckTask = (Task) this.third;
                HeaderMap headers = new HeaderMap();
                // A successful token task that yields null adds no Authorization header but does
                // not stop the call.
                if (tokenTask.isSuccessful()) {
                    String token = (String) tokenTask.getResult();
                    LogUtil.log(1, "FirestoreCallCredentials", "Successfully fetched auth token.");
                    if (token != null) {
                        headers.put(AuthHeaders.AUTHORIZATION, "Bearer " + token);
                    }
                } else {
                    Exception error = tokenTask.getException();
                    // A missing Auth API or no signed-in user is tolerated, and the call goes
                    // ahead unauthenticated. Any other error fails the callback with AUTH_ERROR
                    // and returns, so no stream is opened.
                    if (error instanceof FirebaseApiNotAvailableException) {
                        LogUtil.log(1, "FirestoreCallCredentials", "Firebase Auth API not available, not using authentication.");
                    } else if (error instanceof FirebaseNoSignedInUserException) {
                        LogUtil.log(1, "FirestoreCallCredentials", "No user signed in, not using authentication.");
                    }

                    else {
                        LogUtil.log(2, "FirestoreCallCredentials", "Failed to get auth token: %s.", error);
                        callback.fail(ConnectivityStatus.AUTH_ERROR.withCause(error));
                        return;
                    }
                }
                if (appCheckTask.isSuccessful()) {
                    String token = (String) appCheckTask.getResult();
                    // A null or empty AppCheck token is skipped without logging.
                    if (token != null && !token.isEmpty()) {
                        LogUtil.log(1, "FirestoreCallCredentials", "Successfully fetched AppCheck token.");
                        headers.put(AuthHeaders.APP_CHECK, token);
                    }
                } else {
                    Exception error = appCheckTask.getException();
                    // Here only an unavailable API is tolerated. Unlike the auth branch, every
                    // other AppCheck failure aborts with AUTH_ERROR.
                    if (error instanceof FirebaseApiNotAvailableException) {
                        LogUtil.log(1, "FirestoreCallCredentials", "Firebase AppCheck API not available.");
                    } else {
                        LogUtil.log(2, "FirestoreCallCredentials", "Failed to get AppCheck token: %s.", error);
                        callback.fail(ConnectivityStatus.AUTH_ERROR.withCause(error));
                        return;
                    }
                }
                // Throws if the callback has already finished, so headers are merged and a stream
                // is created at most once per callback.
                Preconditions4.checkState(!callback.finished, "apply() or fail() already called");
                HeaderMap previous = (HeaderMap) callback.headers;
                previous.merge(headers);
                CallContext context = (CallContext) callback.context;
                // The stream is created with the call context attached. The finally block restores
                // the previous context even if newStream throws.
                CallContext old = context.attach();
                CallStream call;
                try {
                    call = ((StreamTransport) callback.transport).newStream((RemoteMethod) callback.method, previous, (CallSettings) callback.options, (CallTracer[]) callback.tracers);
                } finally {
                    context.detach(old);
                }
                callback.complete(call);
            }
            case 3 -> {
                ChannelProvider executor = (ChannelProvider) this.first;
                RpcCall[] contextRef = (RpcCall[]) this.second;
                StreamHandle task2 = (StreamHandle) this.third;
                executor.getClass();
                // The task is not checked for success; if it failed, getResult throws
                // RuntimeExecutionException before any header is built.
                RpcCall newContext = (RpcCall) task.getResult();
                // Storing the call in the shared one-element array lets the CallListener and the
                // later request reach the same call.
                contextRef[0] = newContext;
                CallListener callback = new CallListener(executor, task2, contextRef);
                HeaderMap headers = new HeaderMap();
                headers.put(ChannelProvider.API_CLIENT_KEY, ChannelProvider.clientLanguage + " fire/25.0.0 grpc/");
                headers.put(ChannelProvider.RESOURCE_PREFIX_KEY, executor.resourcePrefix);
                headers.put(ChannelProvider.REQUEST_PARAMS_KEY, executor.resourcePrefix);
                MetadataProvider sequential = executor.metadataProvider;
                if (sequential != null) {
                    LazyProvider parallel = sequential.userAgentProvider;
                    LazyProvider primary = sequential.heartbeatProvider;
                    // Heartbeat, user agent and app id headers are added only when both lazy
                    // providers return non-null. Within that, a heartbeat code of 0 and an empty
                    // app id are left out.
                    if (primary.get() != null && parallel.get() != null) {
                        int code = StringUtils2.toCode(((HeartbeatController) (HeartbeatSource) primary.get()).heartbeatStatus());
                        if (code != 0) {
                            headers.put(MetadataProvider.HEARTBEAT_KEY, Integer.toString(code));
                        }
                        headers.put(MetadataProvider.USER_AGENT_KEY, ((UserAgentSource) parallel.get()).userAgent());
                        AppSettings delayed = sequential.appOptions;
                        if (delayed != null) {
                            String url = delayed.appId;
                            if (url.length() != 0) {
                                headers.put(MetadataProvider.APP_ID_KEY, url);
                            }
                        }
                    }
                }
                // Order here is: start the call with its listener and headers, attach the
                // completion listener to the future, then request on the same call.
                newContext.start(callback, headers);
                ListenerTask consumer = new ListenerTask(task2, 1);
                ((FutureBase) task2.future).addListener(consumer);
                contextRef[0].request();
            }
            // Kinds 4 and 5 pass the captured objects and the task unchanged to the
            // MonitorActivity and MonitorViewModel handlers.
            case 4 -> MonitorActivity.onRotateGearConfigResult((MonitorActivity) this.first, (CameraItem) this.second, (HashMap) this.third, task);
            case 5 -> MonitorViewModel.onFileDownloadResult((MonitorViewModel) this.first, (File) this.second, (AtomicInteger) this.third, task);
            default -> {
                TaskImpl previousTask = (TaskImpl) this.first;
                Continuation continuation = (Continuation) this.second;
                TaskCompletionSource ts = (TaskCompletionSource) this.third;
                Object result;
                try {
                    result = continuation.then(previousTask);
                } catch (RuntimeExecutionException exception) {
                    // When the unwrapped cause is an Exception, it is reported instead of the
                    // wrapper. Otherwise the RuntimeExecutionException itself is set.
                    if (exception.getCause() instanceof Exception cause) {
                        ts.setException(cause);
                        return;
                    }
                    ts.setException(exception);
                    return;
                } catch (Exception exception) {
                    ts.setException(exception);
                    return;
                }
                // The result is set only if the continuation has not already completed ts, since
                // setting a result on a completed source throws.
                if (!ts.getTask().isComplete()) {
                    ts.setResult(result);
                }
            }
        }
    }

}
