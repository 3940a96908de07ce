// Stand-in for the Play Store side of Google Play Billing (the store app and its servers are a
// host that is not here). Not a library class: BillingClient (stand-in) asks it. It knows the
// products a test lists in its catalog, owns no purchases, and completes a purchase flow only when
// a test granted the purchase beforehand; everything else answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStoreHost {
    private static final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, Boolean> granted = new LinkedHashMap<>();
    private static final Set<String> consumed = new HashSet<>();
    private static int billingResponse = BillingClient.BillingResponseCode.OK;

    private PlayStoreHost() {
    }

    /** A product as listed in the store (one-time product of type "inapp"). */
    public static synchronized void addProduct(String productId, String title, String formattedPrice) {
        try {
            JSONObject p = new JSONObject();
            p.put("productId", productId);
            p.put("type", "inapp");
            p.put("title", title);
            p.put("name", title);
            p.put("price", formattedPrice);
            catalog.put(productId, p);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the next purchase flow for productId ends paid (or pending). */
    public static synchronized void grantNextPurchase(String productId, boolean pending) {
        granted.put(productId, pending);
    }

    /** Response code of the store connection (e.g. BILLING_UNAVAILABLE); OK by default. */
    public static synchronized void setBillingResponse(int responseCode) {
        billingResponse = responseCode;
    }

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        granted.clear();
        consumed.clear();
        billingResponse = BillingClient.BillingResponseCode.OK;
    }

    /** Whether the store issued this purchase token for the product (as the Play Developer API answers the app's backend). */
    public static synchronized boolean isIssuedPurchase(String productId, String token) {
        Purchase p = owned.get(token);
        return p != null ? p.getProducts().contains(productId) : consumed.contains(token);
    }

    /** Tokens of purchases the app consumed. */
    public static synchronized Set<String> consumedTokens() {
        return new HashSet<>(consumed);
    }

    static synchronized BillingResult connect(String packageName) {
        return BillingResult.of(billingResponse, billingResponse == 0 ? "" : "Billing service unavailable on device.");
    }

    static synchronized boolean isInCatalog(String productId) {
        return catalog.containsKey(productId);
    }

    static synchronized List<SkuDetails> skuDetails(String type, List<String> ids) {
        List<SkuDetails> out = new ArrayList<>();
        for (String id : ids) {
            JSONObject p = catalog.get(id);
            if (p != null && p.optString("type").equals(type)) {
                try {
                    out.add(new SkuDetails(p.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> out = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            JSONObject p = catalog.get(product.getProductId());
            if (p != null && p.optString("type").equals(product.getProductType())) {
                try {
                    out.add(new ProductDetails(p.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    static synchronized Purchase completeFlow(String packageName, String productId) {
        Boolean pending = granted.remove(productId);
        if (pending == null) return null;
        try {
            JSONObject j = new JSONObject();
            String token = "token-" + UUID.randomUUID();
            j.put("orderId", "GPA.0000-" + Math.abs(token.hashCode()));
            j.put("packageName", packageName);
            j.put("productId", productId);
            j.put("purchaseTime", System.currentTimeMillis());
            j.put("purchaseState", pending ? 4 : 0);
            j.put("purchaseToken", token);
            j.put("quantity", 1);
            j.put("acknowledged", false);
            Purchase purchase = new Purchase(j.toString(), "");
            owned.put(token, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : owned.values()) {
            JSONObject product = catalog.get(p.getProducts().get(0));
            if (product == null || product.optString("type").equals(type)) out.add(p);
        }
        return out;
    }

    static synchronized boolean consume(String token) {
        if (owned.remove(token) == null) return false;
        consumed.add(token);
        return true;
    }
}
