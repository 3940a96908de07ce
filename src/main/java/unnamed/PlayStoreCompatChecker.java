/*
 * Answers a yes/no compatibility question in one of two modes chosen by the constructor. Mode 0
 * checks that the Play Store package's version code is at least a fixed threshold. Mode 1 checks
 * that configuredId is empty and that the logger is loggable at level 3. Failures are logged as
 * warnings and give false.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

public final class PlayStoreCompatChecker {
    
    public final AppMeasurementImpl context;
    public final int mode;
    
    public PlayStoreCompatChecker(AppMeasurementImpl appMeasurement) {
        mode = 1;
        this.context = appMeasurement;
    }
    
    /**
     * Copies the measurement object out of the referrer context, so later checks depend on it and
     * not on the context.
     */
    public PlayStoreCompatChecker(ReferrerContext referrerContext) {
        mode = 0;
        this.context = referrerContext.measurement;
    }
    
    public final boolean checkCompatibility() {
        boolean result = false;
        AppMeasurementImpl appMeasurement = this.context;
        switch (mode) {
            case 0:
                try {
                    PackageManagerHandle packageManager = PackageUtils.packageManagerOf(appMeasurement.appContext);
                    // A missing package manager is logged, and the result stays false.
                    if (packageManager == null) {
                        MeasurementLogger logger = appMeasurement.logger;
                        AppMeasurementImpl.checkInitialized(logger);
                        logger.warning.log("Failed to get PackageManager for Install Referrer Play Store compatibility check");
                    } else {
                        PackageInfo packageInfo = packageManager.getPackageInfo(128, "com.android.vending");
                        // The comparison is inclusive: 80837300 passes and 80837299 fails.
                        if (packageInfo.versionCode >= 80837300) {
                            result = true;
                        }
                    }
                } catch (Exception exception) {
                    MeasurementLogger logger = appMeasurement.logger;
                    AppMeasurementImpl.checkInitialized(logger);
                    logger.warning.log("Failed to retrieve Play Store version for Install Referrer", exception);
                }
                return result;
            // This branch covers every mode other than 0. The constructors only ever set 1.
            default:
                if (TextUtils.isEmpty(appMeasurement.configuredId)) {
                    MeasurementLogger logger = appMeasurement.logger;
                    AppMeasurementImpl.checkInitialized(logger);
                    if (logger.isLoggable(3)) {
                        result = true;
                    }
                }
                return result;
        }
    }
}
