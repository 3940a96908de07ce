// Stand-in for the AdMob mediation adapter of Google Mobile Ads (play-services-ads, served, but
// standing in as a whole: it needs Play services and the ad servers, which are not on these
// machines): the app only names its class as the key of network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
