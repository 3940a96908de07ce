package cz.renrotix.securitycamera.purchase;

import java.util.List;

import unnamed.BillingResponse;

/**
 * Callbacks from BillingManager to the purchase screen.
 */
public interface BillingListener {
    void onBillingClientSetupFinished();
    void onConnectionError();
    void onProductsUpdated(BillingResponse billingResult, List<BillingManager.ProductInfo> products);
    /**
     * Argument is the count of purchases still pending.
     */
    void onPurchasesUpdated(int itemsInProcess);
    void onPurchaseVerificationError();
    void onPurchasedInterrupted();
    void onConsumeFinished();
}
