// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return parsedJson.optString("productId"); }

    public String getType() { return parsedJson.optString("type"); }

    public String getTitle() { return parsedJson.optString("title"); }

    public String getPrice() { return parsedJson.optString("price"); }

    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "SkuDetails: " + originalJson; }
}
