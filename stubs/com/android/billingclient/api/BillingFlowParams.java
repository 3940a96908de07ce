// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the products for one purchase flow, as either a SkuDetails list or a ProductDetailsParams
 * list but never both; its getters are package-private, so only classes of this package read them.
 */
public class BillingFlowParams {
    private List<SkuDetails> skuDetailsList;
    private List<ProductDetailsParams> productDetailsParamsList;

    List<SkuDetails> getSkuDetailsList() { return skuDetailsList; }

    List<ProductDetailsParams> getProductDetailsParamsList() { return productDetailsParamsList; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private ArrayList<SkuDetails> skuDetailsList;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            ArrayList<SkuDetails> list = new ArrayList<>();
            list.add(skuDetails);
            this.skuDetailsList = list;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetailsParamsList = new ArrayList<>(list);
            return this;
        }

        public BillingFlowParams build() {
            boolean hasSkus = skuDetailsList != null && !skuDetailsList.isEmpty();
            boolean hasProducts = productDetailsParamsList != null && !productDetailsParamsList.isEmpty();
            if (!hasSkus && !hasProducts) throw new IllegalArgumentException("Details of the products must be provided.");
            if (hasSkus && hasProducts) throw new IllegalArgumentException("Set SkuDetails or ProductDetailsParams, not both.");
            BillingFlowParams p = new BillingFlowParams();
            p.skuDetailsList = skuDetailsList;
            p.productDetailsParamsList = productDetailsParamsList;
            return p;
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetails productDetails;
        private String offerToken;

        ProductDetails getProductDetails() { return productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                if (productDetails.getOneTimePurchaseOfferDetails() != null
                        && productDetails.getOneTimePurchaseOfferDetails().getOfferToken() != null) {
                    this.offerToken = productDetails.getOneTimePurchaseOfferDetails().getOfferToken();
                }
                return this;
            }

            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                // ProductDetails from these stubs always returns null from
                // getSubscriptionOfferDetails(), so with them this check never throws.
                if (productDetails.getSubscriptionOfferDetails() != null && offerToken == null) {
                    throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
                }
                ProductDetailsParams p = new ProductDetailsParams();
                p.productDetails = productDetails;
                p.offerToken = offerToken;
                return p;
            }
        }
    }
}
