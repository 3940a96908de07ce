/*
 * Runs a Facebook login inside a Firebase auth provider flow. init builds the permission list and
 * registers a result adapter for this instance under the login request code. startLogin checks the
 * permissions, builds a LoginRequest with a code challenge, logs a start event and registers a
 * shared static result callback. It then launches FacebookActivity for a result.
 * handleActivityResult sends results to the instance callback first and the static one second, and
 * onCleared removes the instance entry. init must run before startLogin, because startLogin reads
 * the permissions that init fills.
 */
package unnamed;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginViewModel extends ProviderHandler {

    /**
     * Set by init. It holds the caller's requested permissions in their order, followed by "email"
     * and "public_profile" if they were not already present.
     */
    public ArrayList<String> permissions;
    /**
     * Passed to the LoginCallbackAdapter that init registers, so login results delivered through
     * the registry reach this view model.
     */
    public final ServiceRef loginCallback = new ServiceRef(this, 18);
    /**
     * Per-instance map from request code to result callback. init adds the login entry and
     * onCleared removes it.
     */
    public final CallbackRegistry callbackManager = new CallbackRegistry();

    public FacebookLoginViewModel(Application application) {
        super(application);
    }

    @Override
    public final void init() {
        // A missing extra becomes an empty list rather than null, so the adds below always work on
        // a new mutable copy.
        List<String>  permissionList = ((ProviderConfig)this.arguments).getParams().getStringArrayList("extra_facebook_permissions");
        permissions = new ArrayList<>(permissionList != null ? permissionList : Collections.emptyList());
        // The contains checks stop the two base permissions from being added twice when the caller
        // already asked for them.
        if (!permissions.contains("email")) {
            permissions.add("email");
        }
        if (!permissions.contains("public_profile")) {
            permissions.add("public_profile");
        }
        LoginManager manager = LoginManager.a();
        CallbackRegistry registry = this.callbackManager;
        // If there is no registry, the adapter is not registered and the error is reported
        // instead.
        if (registry != null) {
            int requestCode = MiscUtils.requestCodeOf(1);
            LoginCallbackAdapter adapter = new LoginCallbackAdapter(manager, loginCallback);
            registry.callbacks.put(requestCode, adapter);
            return;
        }
        ErrorReporter.report("Unexpected CallbackManager, please use the provided Factory.");
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Instance callbacks win over the static table. The static lookup holds the shared lock
        // because startLogin writes that map under the same lock. A request code found in neither
        // map is ignored.
        ResultCallback callback = (ResultCallback) callbackManager.callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(data, resultCode);
            return;
        }
        ResultCallback staticCallback;
        synchronized (CallbackRegistry.LOCK) {
            staticCallback = (ResultCallback) CallbackRegistry.staticCallbacks.get(requestCode);
        }
        if (staticCallback != null) {
            staticCallback.onResult(data, resultCode);
        }
    }

    @Override
    public final void startLogin(FirebaseAuth auth, ActivityBase activity, String loginHint) {
        int themeId = activity.getFlowParams().themeId;
        // A flow theme id of 0 means none was set, so the fixed fallback theme resource is used
        // instead.
        LoginTheme.current = themeId == 0 ? 2131952847 : themeId;
        LoginManager manager = LoginManager.a();
        ArrayList<String> requested = this.permissions;
        // Any publish or manage permission stops the login after it is reported, and nothing is
        // launched. A null list skips this check.
        if (requested != null) {
            int size = requested.size();
            int index = 0;
            while (index < size) {
                String permission = requested.get(index);
                index++;
                if (PermissionHelper.isPublishPermission(permission)) {
                    ErrorReporter.report(StringUtils.concat("Cannot pass a publish or manage permission (", permission,
                            ") to a request for read authorization"));
                    return;
                }
            }
        }
        LoginConfig config = new LoginConfig(requested);
        Log.w(LoginManager.d,
                "You're calling logging in Facebook with an activity supports androidx activity result APIs. Please follow our document to upgrade to new APIs to avoid overriding onActivityResult().");
        // The challenge starts as the raw verifier with method 2. Only if deriving succeeds is it
        // replaced and the method set to 1. A FacebookException keeps the plain verifier as the
        // challenge.
        String codeChallenge = (String) config.codeVerifier;
        int challengeMethod = 2;
        try {
            codeChallenge = ParcelWriter.deriveChallenge(codeChallenge);
            challengeMethod = 1;
        } catch (FacebookException e) {
        }
        // A new random id links this request to the start event logged below.
        String authId = UUID.randomUUID().toString();
        LoginRequest request = new LoginRequest(CollectionUtils.toHashSet((Set) config.permissionSet),
                SdkContext.getApplicationId(), authId, (String) config.nonce, (String) config.codeVerifier,
                codeChallenge, challengeMethod);
        // The request counts as a re-request when a current token is already active. The other
        // flags are set explicitly to false or null.
        request.isRerequest = TokenState.isCurrentTokenActive();
        request.messengerPageId = null;
        request.resetMessengerState = false;
        request.isFamilyLogin = false;
        request.shouldSkipAccountDeduplication = false;
        LoginLogger logger = LoggerProvider.INSTANCE.getLogger(activity);
        if (logger != null) {
            // isFamilyLogin was just set to false, so this always picks the fb_mobile_login_start
            // name.
            String eventName = request.isFamilyLogin ? "foa_mobile_login_start" : "fb_mobile_login_start";
            // Loggers listed as disabled are skipped. Any Throwable while logging goes to
            // ErrorGuard instead of stopping the login. A JSONException only drops the extras
            // string, and the event is still logged.
            if (!ErrorGuard.disabledObjects.contains(logger)) {
                try {
                    Bundle bundle = LoggerBundles.newAuthBundle(authId);
                    try {
                        JSONObject extras = new JSONObject();
                        extras.put("login_behavior", EnumNames.loginBehaviorName(1));
                        extras.put("request_code", MiscUtils.requestCodeOf(1));
                        extras.put("permissions", TextUtils.join(",", request.permissions));
                        extras.put("default_audience", StringUtils.audienceName(3));
                        extras.put("isReauthorize", request.isRerequest);
                        String facebookVersion = logger.facebookVersion;
                        if (facebookVersion != null) {
                            extras.put("facebookVersion", facebookVersion);
                        }
                        extras.put("target_app", EnumNames.targetAppName(1));
                        bundle.putString("6_extras", extras.toString());
                    } catch (JSONException e) {
                    }
                    logger.eventLogger.log(bundle, eventName);
                } catch (Throwable e) {
                    ErrorGuard.handleThrowable(logger, e);
                }
            }
        }
        RegistryLock lock = CallbackRegistry.LOCK;
        // The static callback is added only if none exists for this code yet, so repeated logins
        // keep the first registration rather than replacing it.
        int requestCode = MiscUtils.requestCodeOf(1);
        LoginResultCallback resultCallback = new LoginResultCallback(manager);
        synchronized (lock) {
            HashMap staticCallbacks = CallbackRegistry.staticCallbacks;
            if (!staticCallbacks.containsKey(requestCode)) {
                staticCallbacks.put(requestCode, resultCallback);
            }
        }
        // The request travels as a Parcelable inside a bundle stored under the LoginFragment
        // request key.
        Intent intent = new Intent();
        intent.setClass(SdkContext.getApplicationContext(), FacebookActivity.class);
        intent.setAction(EnumNames.loginBehaviorName(request.loginBehavior));
        Bundle requestBundle = new Bundle();
        requestBundle.putParcelable("request", request);
        intent.putExtra("com.facebook.LoginFragment:Request", requestBundle);
        // Launch is tried only when the intent resolves. If it does not resolve, or the start
        // throws ActivityNotFoundException, control falls through to the failure path.
        if (SdkContext.getApplicationContext().getPackageManager().resolveActivity(intent, 0) != null) {
            try {
                activity.startActivityForResult(intent, MiscUtils.requestCodeOf(1));
                return;
            } catch (ActivityNotFoundException e) {
            }
        }
        // The same exception is passed to LoginManager.b along with the request, then thrown to
        // the caller of startLogin.
        FacebookException exception = new FacebookException("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.");
        LoginManager.b(activity, 3, null, exception, false, request);
        throw exception;
    }

    @Override
    public final void onCleared() {
        super.onCleared();
        // Unregisters the login callback from the registry.
        LoginManager.a();
        CallbackRegistry registry = this.callbackManager;
        if (registry != null) {
            // Removes only the entry init put under this request code. The static entry added by
            // startLogin stays.
            int requestCode = MiscUtils.requestCodeOf(1);
            registry.callbacks.remove(Integer.valueOf(requestCode));
            return;
        }
        ErrorReporter.report("Unexpected CallbackManager, please use the provided Factory.");
    }
}
