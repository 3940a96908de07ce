/*
 * Value object that describes the running application. It stores an app id and Android app info.
 * It reads the device model and OS release from Build each time equals, hashCode or toString runs,
 * together with a fixed SDK version string and log environment.
 */
package unnamed;

import android.os.Build;

public final class ApplicationInfo2 {

    public final String appId;

    public final AndroidAppInfo androidAppInfo;

    public ApplicationInfo2(
            String appId,
            AndroidAppInfo androidAppInfo
    ) {
        // Both Build values are read only so that getClass can null-check them, which throws
        // NullPointerException if either is null; neither is stored.
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        appId.getClass();

        deviceModel.getClass();
        osVersion.getClass();

        this.appId = appId;
        this.androidAppInfo = androidAppInfo;
    }

    @Override
    public final boolean equals(
            Object object
    ) {
        // Identity returns true at once; otherwise the other object must be an ApplicationInfo2
        // whose appId and androidAppInfo are both equal.
        if (ApplicationInfo2.this != object) {
            if (object instanceof ApplicationInfo2) {
                ApplicationInfo2 other = (ApplicationInfo2) object;
                if (Intrinsics.areEqual(this.appId, other.appId)) {
                    String deviceModel = Build.MODEL;
                    if (Intrinsics.areEqual(deviceModel, deviceModel)) {
                        String osVersion = Build.VERSION.RELEASE;
                        if (Intrinsics.areEqual(osVersion, osVersion) && this.androidAppInfo.equals(other.androidAppInfo)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chain over appId, model, the fixed version hash, OS release, log
        // environment and androidAppInfo; on one device the Build and constant parts are identical
        // for every instance.
        int i = this.appId.hashCode() * 31;
        // 47594041 is the hash code of the session SDK version "2.0.3"
        int f = HashHelper.hashWith(((Build.MODEL.hashCode() + i) * 31 + 47594041) * 31, 31, Build.VERSION.RELEASE);
        int i1 = (LogEnvironment.LOG_ENVIRONMENT_PROD.hashCode() + f) * 31;
        return this.androidAppInfo.hashCode() + i1;
    }

    @Override
    public final String toString() {
        return "ApplicationInfo(appId=" + appId + ", deviceModel=" + Build.MODEL + ", sessionSdkVersion=" + "2.0.3" + ", osVersion=" + Build.VERSION.RELEASE + ", logEnvironment=" + LogEnvironment.LOG_ENVIRONMENT_PROD + ", androidAppInfo=" + androidAppInfo + ")";
    }
}
