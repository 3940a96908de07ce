/*
 * Callback contract through which a billing manager reports setup, connection failure, product
 * details, purchase updates with an in-process count, verification errors, interrupted purchases
 * and finished consumption.
 */
package cz.renrotix.securitycamera.purchase;

import java.util.List;

import com.android.billingclient.api.BillingResult;

public interface BillingListener {
    void onBillingClientSetupFinished();
    void onConnectionError();
    void onProductsUpdated(BillingResult billingResult, List<BillingManager.ProductInfo> products);
    void onPurchasesUpdated(int itemsInProcess);
    void onPurchaseVerificationError();
    void onPurchasedInterrupted();
    void onConsumeFinished();
}
