/*
 * Wraps a WebView provider boundary interface from the Chromium support library so callers can
 * reach it through the delegate field.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderHolder {
    public final WebViewProviderBoundaryInterface delegate;

    public WebViewProviderHolder(WebViewProviderBoundaryInterface webViewProviderBoundaryInterface) {
        this.delegate = webViewProviderBoundaryInterface;
    }
}
