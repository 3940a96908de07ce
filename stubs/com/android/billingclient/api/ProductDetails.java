// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class ProductDetails {
    private final String jsonString;
    private final JSONObject parsedJson;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.parsedJson = new JSONObject(jsonString);
        this.oneTimeOffer = "inapp".equals(parsedJson.optString("type")) && parsedJson.has("price")
                ? new OneTimePurchaseOfferDetails(parsedJson.optString("price"), parsedJson.optString("offerToken", null))
                : null;
    }

    public String getProductId() { return parsedJson.optString("productId"); }

    public String getProductType() { return parsedJson.optString("type"); }

    public String getTitle() { return parsedJson.optString("title"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimeOffer; }

    /** Null for one-time products; the stand-in sells no subscriptions. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }

    @Override
    public String toString() { return "ProductDetails{jsonString='" + jsonString + "'}"; }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() { return formattedPrice; }

        /** The purchase-option token the library passes on to the billing flow (may be null). */
        public String getOfferToken() { return offerToken; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }
    }
}
