/*
 * Routes a result to one of two static forwarding methods of ScreenSlideActivity, chosen by the
 * request code given at construction.
 */
package unnamed;

import cz.renrotix.securitycamera.entree.ScreenSlideActivity;

/**
 * Forwards an {@link ActivityResultData} or a {@link ResultEvent} result to the
 * {@link ScreenSlideActivity}.
 */
public final class ScreenSlideResultRouter implements ActivityResultListener {

    public final int requestCode;
    public final ScreenSlideActivity activity;

    public ScreenSlideResultRouter(ScreenSlideActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Request code 0 expects an ActivityResultData, and any other code expects a ResultEvent;
        // a result of the wrong type fails with ClassCastException.
        switch (requestCode) {
            case 0:
                ScreenSlideActivity.forwardLoginInfoResult(
                        activity,
                        (ActivityResultData) result);
                return;
            default:
                ScreenSlideActivity.forwardSignInResult(
                        activity,
                        (ResultEvent) result);
                return;
        }
    }
}
