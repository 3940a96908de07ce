// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String productType;

    public String getProductType() { return productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) { this.productType = productType; return this; }

        public QueryPurchasesParams build() {
            if (productType == null) throw new IllegalArgumentException("Product type must be set");
            QueryPurchasesParams p = new QueryPurchasesParams();
            p.productType = productType;
            return p;
        }
    }
}
