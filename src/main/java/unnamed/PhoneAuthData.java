/*
 * Plain holder with two ways to build it. One keeps a Context and fills the three default fields
 * from shared VALUES constants; the other keeps the parts of a phone sign-in request. The fields
 * are typed Object, so readers must cast according to the constructor that was used, and ready is
 * never set in this class.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.Executor;

public final class PhoneAuthData {
    public Object callback;
    public final Object context;
    public Object executor;
    public final Object defaultType;
    public final Object defaultFeature;
    public final Object defaultTag;
    public boolean ready;

    public PhoneAuthData(Context context) {
        this.context = context;
        this.defaultFeature = DefaultFactory.VALUES;
        this.defaultType = DefaultValues.VALUES;
        this.defaultTag = AnalyticsProvider.VALUES;
    }

    /**
     * On this path, context holds the FirebaseAuth, defaultType the String argument,
     * defaultFeature the callbacks, defaultTag the Activity, executor the Executor and callback
     * the resend token.
     */
    public PhoneAuthData(FirebaseAuth firebaseAuth, PhoneAuthCallbacks phoneAuthCallbacks, Executor executor, String str, Activity activity, ForceResendingToken forceResendingToken) {
        this.context = firebaseAuth;
        this.defaultType = str;
        this.defaultFeature = phoneAuthCallbacks;
        this.defaultTag = activity;
        this.executor = executor;
        this.callback = forceResendingToken;
    }
}
