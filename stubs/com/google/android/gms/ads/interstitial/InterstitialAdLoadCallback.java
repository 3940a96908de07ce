// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). The registry serves it
// (25.5.0), but it needs Play services and the ad servers, which are not on these machines: only
// the members the app calls. No ad server is reachable, so every load reports no fill and nothing
// is shown.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
