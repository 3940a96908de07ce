/*
 * Reports whether algorithmic darkening is supported and enabled for WebView. Support is an
 * API-level test alone, while enablement starts from the base feature's answer and, below API 29,
 * also requires the installed WebView package's leading version number to be at least 105.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView feature for algorithmic darkening. On API levels below 29 it is only
 * reported as enabled for WebView 105+.
 */

public final class AlgorithmicDarkeningFeature extends WebViewFeature {

    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        versionPattern = Pattern.compile("\\A\\d+");
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public boolean isEnabled() {
        boolean supported = super.isEnabled();
        // From API 29 up the base answer is returned as is; below it, a positive answer must still
        // pass the version check.
        if (supported && Build.VERSION.SDK_INT < 29) {
            PackageInfo packageInfo = null;

            boolean reflectionInitialized = WebViewReflection.initialized;
            if (Build.VERSION.SDK_INT >= 26) {
                packageInfo = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    packageInfo = WebViewReflection.getWebViewPackageInfo();
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                        | NoSuchMethodException ignored) {}
            }

            if (packageInfo == null) return false;

            Matcher m = versionPattern.matcher(packageInfo.versionName);
            if (m.find()) {
                // A versionName of "104.0.1" gives 104 and false, and "106.2" gives 106 and true;
                // a name with no leading digits also gives false.
                int iVersion = Integer.parseInt(packageInfo.versionName.substring(m.start(), m.end()));
                if (iVersion >= 105) {
                    return true;
                }
            }
            return false;

        } else {
            return supported;
        }
    }

}
