/*
 * Adapts full-screen ad content callbacks to a banner listener: showing the content maps to
 * onAdOpened and dismissing it maps to onAdClosed, each passing the stored adapter.
 */
package unnamed;

import com.google.ads.mediation.AbstractAdViewAdapter;

/**
 * Forwards full screen content callbacks to the listener, together with the adapter.
 */
public final class FullScreenAdForwarder extends FullScreenCallback {
  public final AbstractAdViewAdapter adapter;
  public final BannerListener listener;

  public FullScreenAdForwarder(
      AbstractAdViewAdapter adapter, BannerListener listener) {
    this.adapter = adapter;
    this.listener = listener;
  }

  @Override
  public void onAdShowedFullScreenContent() {
    listener.onAdOpened(adapter);
  }

  @Override
  public void onAdDismissedFullScreenContent() {
    listener.onAdClosed(adapter);
  }
}
