/*
 * Wraps the Google Play Billing client for one activity: it connects to the billing service,
 * queries product details and owned in-app purchases, launches purchase flows, sends matching
 * purchases to a Firebase callable function for verification, and consumes the purchases the
 * server accepts. The constructor picks once between the SkuDetails (V4) path and the
 * ProductDetails (V5) path, and the query and purchase-flow calls branch on that choice. Service
 * work goes through executeServiceRequest, which runs a request at once when connected or
 * reconnects first and runs it after a successful setup. Product details are cached in maps so
 * that a later purchase flow can find them. Results are mostly handed to the BillingListener
 * through runOnUiThread, and static helpers copy the user's purchase document from Firestore into
 * AppSettings.
 */
package cz.renrotix.securitycamera.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.concurrent.TimeUnit;

import unnamed.Log2;

/**
 * Registered on the client as its PurchasesUpdatedListener, so results of launched purchase flows
 * arrive in onPurchasesUpdated, and owned purchases from queryInAppPurchases are routed there too.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity mActivity;
    private final BillingListener activityListener;
    /**
     * Filled in onSkuDetailsResponse and read by launchPurchaseFlowV4, so a product must be
     * queried before its V4 purchase flow can start; entries are never removed.
     */
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Same role for the V5 path: filled in onProductDetailsResponse and read by
     * launchPurchaseFlowV5.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    private BillingClient mBillingClient;
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Holds -1 until the first setup callback stores the library's response code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Fixed for the manager's lifetime; selects the V4 query and purchase-flow methods when true
     * and the V5 ones when false.
     */
    private final boolean useFlowVer4;
    /**
     * Tokens with a consume request in flight; a second consumeAsync for the same token is skipped
     * until onConsumeFinished removes it.
     */
    private final Set<String> mTokensToBeConsumed = new HashSet<>();
    /**
     * Tokens sent to the server and not yet answered; the set persists across verifyPurchases
     * calls, so a purchase delivered twice is verified only once at a time.
     */
    private final Set<String> mTokensBeingVerified = new HashSet<>();
    /**
     * Set by the setup callback and cleared on disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    /**
     * True from the start of verifyPurchases until its counter of unresolved purchases reaches
     * zero.
     */
    private boolean inVerification;

    public BillingManager(final Activity activity, final BillingListener activityListener) {
        Log2.rootTree.d("Creating Billing client.");
        mActivity = activity;
        this.activityListener = activityListener;
        // The builder throws for a null activity or listener, so construction stops there.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Asked before the connection is started, so a client that is not ready yet answers
        // SERVICE_DISCONNECTED here.
        BillingResult onManagerReadyResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        // Any answer other than OK selects the V4 SkuDetails path for the whole life of this
        // manager.
        useFlowVer4 = onManagerReadyResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
        Log2.rootTree.d("Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        startServiceConnection(() -> handleSetupSuccess(this));
    } // BillingManager

    /**
     * Each call registers a new state listener and starts an asynchronous connection. On success
     * the connected flag is set and executeOnSuccess runs on the library's callback thread. On
     * failure the listener gets onConnectionError and the runnable is dropped, so a request queued
     * by executeServiceRequest is lost.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log2.rootTree.d("Setup finished. Response code: %s", billingResponseCode);
                // 0 is BillingResponseCode.OK.
                if (billingResponseCode == 0) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    mActivity.runOnUiThread(activityListener::onConnectionError);
                }
                // Stored after the runnable has run, so code inside executeOnSuccess still sees
                // the previous value, -1 on the first setup.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; no reconnect starts here, the next executeServiceRequest
                // does it.
                mIsServiceConnected = false;
            }
        });
    } // startServiceConnection

    /**
     * The static deliver, handle and start methods only forward to a private instance method. The
     * raw ArrayList reaches List<ProductInfo> unchecked, so callers must pass ProductInfo
     * elements.
     */
    public static void deliverProductsDetailsV5(BillingManager manager, BillingResult billingResult, ArrayList productInfoList) {
        manager.notifyProductsDetailsV5(billingResult, productInfoList);
    }

    /**
     * Passes the loaded products to the listener.
     */
    private void notifyProductsDetailsV5(final BillingResult billingResult, final List<ProductInfo> productInfoList) {
        activityListener.onProductsUpdated(billingResult, productInfoList);
    }

    public static void deliverProductsUpdatedV4(BillingManager manager, BillingResult billingResult, ArrayList productInfoList) {
        manager.notifyProductsUpdatedV4(billingResult, productInfoList);
    }

    /**
     * Passes the loaded products to the listener.
     */
    private void notifyProductsUpdatedV4(final BillingResult billingResult, final List<ProductInfo> productInfoList) {
        activityListener.onProductsUpdated(billingResult, productInfoList);
    }

    /**
     * resultCode is the one-element array shared by verifyPurchases and its callbacks; its only
     * element counts pending purchases.
     */
    public static void deliverPurchasesUpdatedAsync(BillingManager manager, int[] resultCode) {
        manager.notifyPurchasesUpdatedAsync(resultCode);
    }

    private void notifyPurchasesUpdatedAsync(int[] resultCode) {
        activityListener.onPurchasesUpdated(resultCode[0]);
    }

    /**
     * Differs from the async variant only in the caller: verifyPurchases uses it when no server
     * call was started.
     */
    public static void deliverPurchasesUpdatedSync(BillingManager manager, int[] resultCode) {
        manager.notifyPurchasesUpdatedSync(resultCode);
    }

    private void notifyPurchasesUpdatedSync(int[] resultCode) {
        activityListener.onPurchasesUpdated(resultCode[0]);
    }

    /**
     * The connection is ended and the reference nulled only when the client is ready; after that
     * the manager must not be used for further requests.
     */
    public void destroy() {
        Log2.rootTree.d("Destroying the manager");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * -1 means setup has not finished yet; otherwise it is the code from the most recent setup
     * attempt.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**********************************************************************************************************************************
     * Handle a callback that purchases were updated from the Billing library
     * Notifies the listener on cancellation or missing purchases, otherwise verifies the purchases on the server.
     */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int resultCode = billingResult.getResponseCode();
        Log2.rootTree.d("onPurchasesUpdated, resultCode: %1$d, count: %2$d", resultCode, purchaseList == null ? 0 : purchaseList.size());
        // 1 is BillingResponseCode.USER_CANCELED.
        if (resultCode == 1) {
            mActivity.runOnUiThread(activityListener::onPurchasedInterrupted);
        } else if (purchaseList != null) {
            // A non-null list is verified whatever the response code; an empty list ends
            // verification at once and reports a count of 0.
            verifyPurchases(purchaseList);
        } else {
            // A null list with any other code, such as an error, is reported as an interruption as
            // well.
            mActivity.runOnUiThread(activityListener::onPurchasedInterrupted);
        }
    }

    private void verifyPurchases(List<Purchase> purchaseList) {
        // verify all purchases and notify the activityListener when all verifications are either done or failed
        FirebaseFunctions verificationService = FirebaseFunctions.getInstance();
        inVerification = true;
        // Counts pending purchases; an array so that the lambdas can change it, and its value is
        // what the listener finally receives.
        final int[] purchasedResultCode = {0};
        // Counts purchases not yet resolved. Example with three purchases: a token already being
        // verified drops it to 2, a pending purchase drops it to 1 and raises the count to 1, a
        // purchased one starts a server call and leaves it at 1; the reply to that call brings it
        // to 0 and the listener gets a count of 1.
        final AtomicInteger remaining = new AtomicInteger(purchaseList.size());
        for (final Purchase purchase : purchaseList) {
            // The token set spans earlier calls, so a purchase still awaiting its server reply
            // counts as resolved here.
            if (mTokensBeingVerified.contains(purchase.getPurchaseToken())) {
                Log2.rootTree.d("Token has already being verified -> skipping verification");
                // still there could be several requests for the same purchase
                remaining.decrementAndGet();
            } else {
                // verify only purchase we want to verify
                if (purchase.getProducts().size() != 0 && "noads1y01b".equals(purchase.getProducts().get(0))) {
                    // A missing purchaseState is read as purchased, so such a purchase is sent to
                    // the server like a purchased one.
                    int purchaseState = purchase.getPurchaseState();
                    // raw state 4 is a pending purchase
                    if (purchaseState != Purchase.PurchaseState.PENDING) {
                        // Added before the call, so the same purchase delivered again while the
                        // call is pending is skipped; onVerificationComplete removes it after any
                        // outcome.
                        mTokensBeingVerified.add(purchase.getPurchaseToken());
                        Log2.rootTree.d("Verifying purchase on server: %s", purchase.getProducts());
                        HashMap<String, Object> data = new HashMap<>();
                        // The server reply is expected to carry a "result" string and a numeric
                        // "newTime", read in onVerificationComplete.
                        data.put("objType", "verifyInAppPurchase");
                        data.put("packageName", purchase.getPackageName());
                        data.put("skuId", purchase.getProducts().get(0));
                        data.put("purchaseToken", purchase.getPurchaseToken());
                        HttpsCallableReference verificationCall = verificationService.getHttpsCallable("purchases");
                        // When the 70 seconds run out the task fails, and onVerificationComplete
                        // reports a verification error and still decrements the counter.
                        verificationCall.setTimeout(70L, TimeUnit.SECONDS);
                        // Each purchase gets its own call; the replies can come back in any
                        // order, and each one decrements the shared counter in
                        // onVerificationComplete.
                        Task<HttpsCallableResult> verification = verificationCall.call(data);
                        verification.addOnCompleteListener(task -> handleVerificationComplete(this, purchase, remaining, purchasedResultCode, task));
                    } else {
                        Log2.rootTree.d("Product not in purchased state -> skipping verification");
                        // Always true in this branch, since it is reached only when purchaseState
                        // is PENDING.
                        if (purchaseState == Purchase.PurchaseState.PENDING) {
                            purchasedResultCode[0]++;
                        }
                        remaining.decrementAndGet();
                    }
                } else {
                    // Purchases of other products, or purchases listing no product, are only
                    // counted off.
                    Log2.rootTree.d("No product %s -> skipping verification", "noads1y01b");
                    remaining.decrementAndGet();
                }
            } // if other verification is in place
        } // for purchase : purchaseList
        // Each started server call keeps the counter above zero, so reaching zero here means no
        // call was started and the listener is told now; otherwise the last onVerificationComplete
        // does it.
        if (remaining.get() <= 0) {
            Log2.rootTree.d("Verification finished");
            inVerification = false;
            mActivity.runOnUiThread(() -> deliverPurchasesUpdatedSync(this, purchasedResultCode));
        }
    } // verifyPurchases

    /**
     * Both paths use the details cached by the matching query, so queryProductsDetailsAsync must
     * have delivered this product first.
     */
    public void initiatePurchaseFlow(final String productId) {
        if (useFlowVer4) {
            initiatePurchaseFlowV4(productId);
        } else {
            initiatePurchaseFlowV5(productId);
        }
    } // initiatePurchaseFlow


    /**
     * Wrapped so that, when disconnected, the flow starts only after a successful reconnect.
     */
    private void initiatePurchaseFlowV4(final String productId) {
        executeServiceRequest(() -> startPurchaseFlowV4(this, productId));
    } // initiatePurchaseFlowV4

    private void initiatePurchaseFlowV5(final String productId) {
        executeServiceRequest(() -> startPurchaseFlowV5(this, productId));
    } // initiatePurchaseFlowV5

    public static void startPurchaseFlowV4(BillingManager manager, String productId) {
        manager.launchPurchaseFlowV4(productId);
    }

    /**
     * A product missing from the cache is logged and the flow is not started; the listener is not
     * told.
     */
    private void launchPurchaseFlowV4(final String productId) {
        Log2.rootTree.d("Launching in-app purchase flow");
        SkuDetails skuDetails = mSkuDetailsMap.get(productId);
        if (skuDetails == null) {
            Log2.logThrowable(new SCException("Cannot initiate purchase flow, skuDetailsMap doesn't contain skuId"));
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Shows the Play purchase screen over mActivity; the outcome arrives later in
        // onPurchasesUpdated.
        BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // we will not process the response here, but in the onPurchasesUpdated callback
        if (responseCode.getResponseCode() != 0) {
            Log2.rootTree.e("Launching billing flow returned error %s", responseCode.getDebugMessage());
        }
    } // launchPurchaseFlowV4

    public static void startPurchaseFlowV5(BillingManager manager, String productId) {
        manager.launchPurchaseFlowV5(productId);
    }

    /**
     * Same steps as the V4 flow, using the ProductDetails cache.
     */
    private void launchPurchaseFlowV5(final String productId) {
        Log2.rootTree.d("Launching in-app purchase flow");
        ProductDetails productDetails = mProductDetailsMap.get(productId);
        if (productDetails == null) {
            Log2.logThrowable(new SCException("Cannot initiate purchase flow, productDetailsMap doesn't contain productId"));
            return;
        }
        // A product without offer details gets no offer token; that is accepted for one-time
        // products, while subscription products fail the check in build().
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        // The flow buys exactly one product.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();
        BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // we will not process the response here, but in the onPurchasesUpdated callback
        if (responseCode.getResponseCode() != 0) {
            Log2.rootTree.e("Launching billing flow returned error %s", responseCode.getDebugMessage());
        }
    } // launchPurchaseFlowV5


    /**
     * When connected the runnable runs synchronously on the caller's thread; otherwise it runs on
     * the setup callback, and a failed setup drops it.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    } // executeServiceRequest

    public static void handleSetupSuccess(BillingManager manager) {
        manager.onSetupSuccess();
    }

    /**
     * The listener is notified first, then owned purchases are queried, so any owned no-ads
     * purchase goes through verification and consumption like a new one.
     */
    private void onSetupSuccess() {
        mActivity.runOnUiThread(activityListener::onBillingClientSetupFinished);
        Log2.rootTree.d("Setup successful. Querying inventory.");
        queryInAppPurchases();
    }

    public static void startQueryInAppPurchases(BillingManager manager) {
        manager.doQueryInAppPurchases();
    }

    /**
     * Owned purchases take the same onPurchasesUpdated path as results of a purchase flow.
     */
    private void doQueryInAppPurchases() {
        // The client answers SERVICE_DISCONNECTED with an empty list when it is not connected.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases));
    }

    /**********************************************************************************************************************************
     * Loads the purchase data saved on the server for the current user.
     *
     */

    public static void checkPurchasesSavedOnServer(Context context) {
        // With no user id nothing is read and AppSettings keeps its values.
        AppSettings appSettings = AppSettings.getInstance(context);
        Log2.rootTree.d("Loading purchase data from server");
        String userId = appSettings.getUserId();
        if (userId == null) {
            return;
        }
        // Reads the document keyed by the user id in the "purchases" collection; only success is
        // handled, so a failed read leaves the settings unchanged.
        FirebaseFirestore.getInstance().collection("purchases").document(userId).get()
                .addOnSuccessListener(documentSnapshot -> applyServerPurchaseData(appSettings, documentSnapshot));
    } // checkPurchasesSavedOnServer

    /*** Parse purchase data from server and set it to appSettings  */
    public static void applyServerPurchaseData(AppSettings appSettings, DocumentSnapshot monitorDocument) {
        applyServerPurchaseDataInternal(appSettings, monitorDocument);
    }

    /**
     * Both settings are written on every call, with 0 when a value is missing or unreadable, so a
     * document without purchase data clears the local values.
     */
    private static void applyServerPurchaseDataInternal(AppSettings appSettings, DocumentSnapshot monitorDocument) {
        long newTime = 0;
        // Null when the document does not exist, which leads to both settings being set to 0.
        Map<String, Object> data = monitorDocument.getData();
        if (data != null && data.containsKey("noads1y01")) {
            try {
                // Any cast failure or null in this block is caught below and leaves newTime at 0.
                HashMap<String, Object> noads1y01 = (HashMap<String, Object>) data.get("noads1y01");
                if (noads1y01 != null && noads1y01.containsKey("newTime")) {
                    Timestamp options = (Timestamp) noads1y01.get("newTime");
                    // Converts the Timestamp to milliseconds, e.g. 100 seconds and 250,000,000
                    // nanoseconds give 100 * 1000 + 250 = 100250.
                    newTime = options.getSeconds() * 1000L + options.getNanoseconds() / 1000000;
                }
            } catch (Exception e) {
                Log2.rootTree.e("Error decoding purchases data from server: %s", e.getMessage());
            }
        }
        if (newTime > 0) {
            Log2.rootTree.d("We have newTime of noads1y01 in response %s", new Date(newTime));
        } else {
            Log2.rootTree.d("No purchases on server");
        }
        appSettings.setNoAds1YUntil(newTime);

        long hdSecs = 0;
        if (data != null && data.containsKey("hdSecs")) {
            try {
                // Unboxes the value as a Long; any other stored type throws and is caught, which
                // leaves 0.
                hdSecs = (long) data.get("hdSecs");
                Log2.rootTree.d("Setting HD video usage from server to %d seconds", hdSecs);
            } catch (Exception e) {
                Log2.rootTree.e("Error decoding hdSecs data from server: %s", e.getMessage());
            }
        } else {
            Log2.rootTree.d("No HD video usage on server");
        }
        // Narrowed to int, so only the low 32 bits of the stored seconds are kept.
        appSettings.setHdVideoUsage((int) hdSecs);
    } // applyServerPurchaseData

    /**********************************************************************************************************************************
     * Queries the existing in-app purchases.
     */

    public void queryInAppPurchases() {
        // Also run by onSetupSuccess after every successful first setup.
        executeServiceRequest(() -> startQueryInAppPurchases(this));
    } // queryInAppPurchases

    /**********************************************************************************************************************************
     * Queries the details of a product with the V4 or the V5 billing flow.
     */

    public void queryProductsDetailsAsync(final String productType, final String productId) {
        // The dispatch matches initiatePurchaseFlow, so the cache filled here is the one the
        // purchase flow later reads.
        if (useFlowVer4) {
            querySkuDetailsAsyncV4(productType, productId);
        } else {
            queryProductsDetailsAsyncV5(productType, productId);
        }
    } // queryProductDetails

    private void queryProductsDetailsAsyncV5(final String productType, final String productId) {
        executeServiceRequest(() -> startProductDetailsQueryV5(this, productType, productId));
    } // queryProductsDetailsAsyncV5

    private void querySkuDetailsAsyncV4(final String productType, final String productId) {
        executeServiceRequest(() -> startSkuDetailsQueryV4(this, productType, productId));
    } // querySkuDetailsAsyncV4

    public static void startSkuDetailsQueryV4(BillingManager manager, String productType, String productId) {
        manager.doQuerySkuDetailsV4(productType, productId);
    }

    private void doQuerySkuDetailsV4(final String productType, final String productId) {
        // Any type other than "inapp" is queried as a subscription.
        String skuType = "inapp".equals(productType) ? "inapp" : "subs";
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(skuType)
                .build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams,
                (billingResult, skuDetailsList) -> handleSkuDetailsResponse(this, billingResult, skuDetailsList));
    }

    public static void handleSkuDetailsResponse(BillingManager manager, BillingResult billingResult, List skuDetailsList) {
        manager.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    /**
     * Each returned SKU is cached and turned into a ProductInfo. On an error code the listener is
     * still called, with an empty list and the same result.
     */
    private void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
        final ArrayList<ProductInfo> payload = new ArrayList<>();
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                payload.add(new ProductInfo(skuDetails.getSku(),
                        skuDetails.getTitle(),
                        skuDetails.getPrice()));
            }
        }
        mActivity.runOnUiThread(() -> deliverProductsUpdatedV4(this, billingResult, payload));
    } // onSkuDetailsResponse

    public static void handleProductDetailsResponse(BillingManager manager, BillingResult billingResult, ArrayList productDetailsList) {
        manager.onProductDetailsResponse(billingResult, productDetailsList);
    }

    /**
     * Only called from doQueryProductDetailsV5, which passes a new list. The formatted price is
     * null for products without a one-time purchase offer, such as subscriptions.
     */
    private void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
        final ArrayList<ProductInfo> payload = new ArrayList<>();
        if (billingResult.getResponseCode() == 0) {
            for (ProductDetails eachProduct : productDetailsList) {
                mProductDetailsMap.put(eachProduct.getProductId(), eachProduct);
                payload.add(new ProductInfo(eachProduct.getProductId(),
                        eachProduct.getTitle(),
                        eachProduct.getOneTimePurchaseOfferDetails() == null ? null : eachProduct.getOneTimePurchaseOfferDetails().getFormattedPrice()));
            }
        }
        mActivity.runOnUiThread(() -> deliverProductsDetailsV5(this, billingResult, payload));
    } // queryProductsDetailsAsync

    public static void startProductDetailsQueryV5(BillingManager manager, String productType, String productId) {
        manager.doQueryProductDetailsV5(productType, productId);
    }

    private void doQueryProductDetailsV5(final String productType, final String productId) {
        // The builders reject a "first_party" type, a missing id or type, and products of mixed
        // types ("play_pass_subs" not counted), as the billing library does.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build();
        QueryProductDetailsParams productDetailsRequest = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        // The returned list is copied into an ArrayList to match the raw parameter of the static
        // handler.
        mBillingClient.queryProductDetailsAsync(productDetailsRequest,
                (billingResult, productDetailsList) -> handleProductDetailsResponse(this, billingResult, new ArrayList<>(productDetailsList)));
    }


    /**********************************************************************************************************************************
     * Consumes the verified no-ads purchase.
     *
     */

    private void consumePurchases(Purchase purchases) {
        // Only the no-ads product is consumed; consuming a Play in-app product lets the same
        // product be bought again.
        if (!purchases.getProducts().isEmpty() && "noads1y01b".equals(purchases.getProducts().get(0))) {
            Log2.rootTree.d("Consuming %s", purchases.getProducts().get(0));
            consumeAsync(purchases.getPurchaseToken());
        }
    } // consumePurchases

    /**
     * Skips a token already in flight, so one purchase delivered several times is consumed once.
     */
    private void consumeAsync(final String purchaseToken) {
        if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log2.rootTree.d("Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Added before the request; onConsumeFinished removes it whatever the result.
        mTokensToBeConsumed.add(purchaseToken);
        executeServiceRequest(() -> startConsume(this, purchaseToken));
    } // consumeAsync

    public static void handleConsumeFinished(BillingManager manager, BillingResult billingResult, String token) {
        manager.onConsumeFinished(billingResult, token);
    }

    /**
     * The listener is notified after success and failure alike; the result is only logged.
     */
    private void onConsumeFinished(final BillingResult billingResult, final String token) {
        Log2.rootTree.d("Consumption finished. Purchase token: " + token + ", result: " + billingResult);
        mTokensToBeConsumed.remove(token);
        // Notify the listener that the consumption finished
        mActivity.runOnUiThread(activityListener::onConsumeFinished);
    }

    public static void startConsume(BillingManager manager, String token) {
        manager.doConsume(token);
    }

    /**
     * A null token is only logged, and no consume request is made.
     */
    private void doConsume(final String token) {
        if (token != null) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> handleConsumeFinished(this, billingResult, purchaseToken));
        } else {
            Log2.rootTree.e("Purchase token must be set");
        }
    }

    public static void handleVerificationComplete(BillingManager manager, Purchase purchase, AtomicInteger remaining, int[] purchasedResultCode, Task task) {
        manager.onVerificationComplete(purchase, remaining, purchasedResultCode, task);
    }

    /**
     * Runs as the task's completion listener. A successful reply with result "ok" stores newTime
     * as the no-ads expiry in milliseconds and consumes the purchase; any other outcome, including
     * a failed task, tells the listener of a verification error. Every outcome then decrements the
     * shared counter.
     */
    private void onVerificationComplete(Purchase purchase, AtomicInteger remaining, int[] purchasedResultCode, Task<HttpsCallableResult> task) {
        Log2.rootTree.d("Verification isComplete: " + task.isComplete() + ", isCanceled: " + task.isCanceled() + ", isSuccessful: " + task.isSuccessful());
        if (task.getException() != null) {
            Log2.rootTree.e(task.getException(), "Error verifying purchase: %s", task.getException().getMessage());
        }
        if (task.isSuccessful() && task.getResult() != null && task.getResult().getData() != null) {
            HashMap<String, Object> getData = (HashMap<String, Object>) task.getResult().getData();
            Log2.rootTree.d("+++ Verification getData: %s", getData);
            try {
                if ("ok".equals((String) getData.get("result"))) {
                    // A missing newTime throws NullPointerException on unboxing and a non-Long
                    // value throws ClassCastException; both are handled as a verification error
                    // below.
                    long newTime = (long) getData.get("newTime");
                    Log2.rootTree.d("Got a verified purchase noAds1Y until " + new Date(newTime) + ": " + purchase);
                    AppSettings.getInstance(mActivity).setNoAds1YUntil(newTime);
                    consumePurchases(purchase);
                } else {
                    Log2.rootTree.e("Purchase not valid %s", purchase);
                    mActivity.runOnUiThread(activityListener::onPurchaseVerificationError);
                }
            } catch (NullPointerException | ClassCastException e) {
                Log2.rootTree.e("Purchase verification got strange response %s", e.getMessage());
                mActivity.runOnUiThread(activityListener::onPurchaseVerificationError);
            }
        } else {
            mActivity.runOnUiThread(activityListener::onPurchaseVerificationError);
        }
        // Removed after every outcome so that a later delivery of the same purchase can be
        // verified again.
        mTokensBeingVerified.remove(purchase.getPurchaseToken());
        // Only the reply that brings the counter to zero notifies the listener; with two calls
        // pending, the first reply leaves it at 1.
        if (remaining.decrementAndGet() <= 0) {
            Log2.rootTree.d("Verification finished");
            inVerification = false;
            mActivity.runOnUiThread(() -> deliverPurchasesUpdatedAsync(this, purchasedResultCode));
        }
    }

    /**
     * True from the start of verifyPurchases until its last purchase is resolved.
     */
    public boolean isInVerification() {
        return inVerification;
    }

    /**
     * Immutable product summary passed to the listener; formattedPrice is null for V5 products
     * without a one-time purchase offer.
     */
    public static class ProductInfo {
        public final String productId, title;
        public final String formattedPrice;

        public ProductInfo(String productId, String title, String formattedPrice) {
            this.productId = productId;
            this.title = title;
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }
    } // ProductInfo

} // BillingManager
