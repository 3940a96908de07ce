// Stand-in for Google Play Billing (com.android.billingclient:billing). The registry serves it
// (e.g. 5.1.0, 7.1.1), but it works through the Play Store's billing service, which is not on
// these machines: only the members the app calls. The Play Store side is PlayStoreHost: it answers
// unpaid (no purchases) unless a test grants one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes every billing call to PlayStoreHost in place of the Play Store's service; startConnection
 * must report OK first, because until then each query, purchase flow, consume and feature check
 * gives SERVICE_DISCONNECTED, and endConnection returns the client to that state. Listener
 * callbacks are posted to the main looper.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (ready) {
            MAIN.post(() -> stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, "")));
            return;
        }
        BillingResult result = PlayStoreHost.connect(context.getPackageName());
        MAIN.post(() -> {
            ready = result.getResponseCode() == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Once connected, this stub answers OK for any feature name, unlike the Play library, which
     * gives FEATURE_NOT_SUPPORTED for a feature the installed Play Store lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            MAIN.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = PlayStoreHost.skuDetails(params.getSkuType(), params.getSkusList());
        MAIN.post(() -> responseListener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            MAIN.post(() -> responseListener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = PlayStoreHost.productDetails(params.getProductList());
        MAIN.post(() -> responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        String productId;
        if (params.getSkuDetailsList() != null) {
            productId = params.getSkuDetailsList().get(0).getSku();
        } else {
            productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        }
        if (!PlayStoreHost.isInCatalog(productId)) {
            BillingResult unavailable = BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available.");
            MAIN.post(() -> listener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        // The purchase dialog belongs to the Play Store, which is not here: the flow ends as soon
        // as it starts, with a purchase only when a test granted one.
        Purchase purchase = PlayStoreHost.completeFlow(context.getPackageName(), productId);
        if (purchase == null) {
            MAIN.post(() -> listener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        } else {
            List<Purchase> purchases = Collections.singletonList(purchase);
            MAIN.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), purchases));
        }
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            MAIN.post(() -> responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = PlayStoreHost.ownedPurchases(params.getProductType());
        MAIN.post(() -> responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (!ready) {
            MAIN.post(() -> responseListener.onConsumeResponse(disconnected(), params.getPurchaseToken()));
            return;
        }
        boolean consumed = PlayStoreHost.consume(params.getPurchaseToken());
        BillingResult result = consumed ? BillingResult.of(BillingResponseCode.OK, "")
                : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        MAIN.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            return new BillingClient(context, listener);
        }
    }
}
