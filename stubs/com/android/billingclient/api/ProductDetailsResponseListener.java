// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only the members the app calls. The Play Store side is PlayStoreHost: it answers unpaid
// (no purchases) unless a test grants one.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
