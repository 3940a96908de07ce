// Stand-in for the AdMob mediation adapter of Google Mobile Ads (not served here): the app only
// names its class as the key of network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
