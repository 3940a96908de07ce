// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). The registry serves it
// (25.5.0), but it needs Play services and the ad servers, which are not on these machines: only
// the members the app calls. No ad server is reachable, so every load reports no fill and nothing
// is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() { return width + "x" + height + "_as"; }
}
