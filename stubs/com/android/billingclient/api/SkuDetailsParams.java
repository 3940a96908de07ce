// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList;

    public String getSkuType() { return skuType; }

    public List<String> getSkusList() { return skusList; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String skuType;
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList) { this.skusList = new ArrayList<>(skusList); return this; }

        public Builder setType(String type) { this.skuType = type; return this; }

        public SkuDetailsParams build() {
            if (skuType == null) throw new IllegalArgumentException("SKU type must be set");
            if (skusList == null) throw new IllegalArgumentException("SKU list must be set");
            SkuDetailsParams p = new SkuDetailsParams();
            p.skuType = skuType;
            p.skusList = skusList;
            return p;
        }
    }
}
