package cz.renrotix.securitycamera.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzbe;
import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;
import com.google.android.gms.internal.play_billing.zzkb;
import com.google.android.gms.internal.play_billing.zzkd;
import com.google.android.gms.internal.play_billing.zzke;
import com.google.android.gms.internal.play_billing.zzki;
import com.google.android.gms.internal.play_billing.zzky;
import com.google.android.gms.internal.play_billing.zzlb;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import unnamed.BillingConnectionListener;
import unnamed.RequestTask;
import unnamed.QueryTask;
import unnamed.Log2;
import unnamed.ProductOfferParams;
import unnamed.IndexedListIterator;
import unnamed.BillingResults;
import unnamed.BillingClientBuilder;
import unnamed.FixedList;
import unnamed.ProductOfferParamsBuilder;
import unnamed.PurchaseFlowParams;
import unnamed.TaskAction;
import unnamed.RequestOptions;
import unnamed.StringPair;
import unnamed.ServiceRequest;
import unnamed.ResponseListener;
import unnamed.ProductsUpdateTask;
import unnamed.RegularSet;
import unnamed.Log2;
import unnamed.ProductDetailsCompat;
import unnamed.ListenerCallback;
import unnamed.PairSource;
import unnamed.ServiceConnectionTask;
import unnamed.ServiceRequestWithArgs;
import unnamed.TaskFunction;
import unnamed.VerificationTask;
import unnamed.VerificationService;
import unnamed.VerificationResult;
import unnamed.BillingResponse;
import unnamed.ConsumeRequest;
import unnamed.RetryTask;
import unnamed.PurchasesListener;
import unnamed.BillingClientWithListener;
import unnamed.BillingFlowBuilder;
import unnamed.QueryBuilder;
import unnamed.TaskCompleteListener;
import unnamed.PurchaseOptions;
import unnamed.Options;
import unnamed.BillingLogConstants;
import unnamed.LoadCallback;
import unnamed.ProductDetailsRequest;
import unnamed.BillingClientApi;
import unnamed.MonitorDocument;
import unnamed.DefaultBillingClient;

public class BillingManager implements PurchasesListener {
    private final Activity mActivity;
    private final BillingListener activityListener;
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    private final Map<String, ProductDetailsCompat> mProductDetailsMap = new HashMap<>();
    private BillingClientApi mBillingClient;
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private final boolean useFlowVer4;
    private final Set<String> mTokensToBeConsumed = new HashSet<>();
    private final Set<String> mTokensBeingVerified = new HashSet<>();
    private boolean mIsServiceConnected;
    private boolean inVerification;

    public BillingManager(final Activity activity, final BillingListener activityListener) {
        Log2.rootTree.d("Creating Billing client.");
        mActivity = activity;
        this.activityListener = activityListener;
        BillingClientBuilder billingClientBuilder = new BillingClientBuilder(activity);
        billingClientBuilder.listener = this;
        billingClientBuilder.options = new PurchaseOptions(13);
        zzjz errorPayload = null;
        zzkd successPayload = null;
        // The checks throw right after logging, so a null activity or listener stops construction.
        if (activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (billingClientBuilder.listener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (billingClientBuilder.options == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        BillingManager purchasesListener = (BillingManager) billingClientBuilder.listener;
        PurchaseOptions purchaseOptions = (PurchaseOptions) billingClientBuilder.options;
        DefaultBillingClient client;
        if (purchasesListener != null) {
            if (billingClientBuilder.useExtendedClient()) {
                client = new BillingClientWithListener(purchaseOptions, activity, purchasesListener);
            } else {
                client = new DefaultBillingClient(purchaseOptions, activity, purchasesListener);
            }
        } else if (billingClientBuilder.useExtendedClient()) {
            client = new BillingClientWithListener(purchaseOptions, activity);
        } else {
            client = new DefaultBillingClient(purchaseOptions, activity);
        }
        mBillingClient = client;
        BillingResponse onManagerReadyResult;
        // Initialize the result that decides which billing flow version is used.
        if (!client.isReady()) {
            onManagerReadyResult = BillingResults.SERVICE_DISCONNECTED;
            if (onManagerReadyResult.responseCode == 0) {
                client.logEventCode(5);
            } else {
                client.logEvent(2, 5, onManagerReadyResult);
            }
        } else {
            onManagerReadyResult = BillingResults.DEFAULT;
            if (client.useAlternateLogging) {
                onManagerReadyResult = BillingResults.ALTERNATE;
            } else {
                onManagerReadyResult = BillingResults.STANDARD;
            }
            if (onManagerReadyResult.responseCode == 0) {
                int logVersion = BillingLogConstants.version;
                try {
                    zzkb successBuilder = zzkd.zzc();
                    successBuilder.zzn(5);
                    zzky versionBuilder = zzlb.zzc();
                    versionBuilder.zza(10);
                    successBuilder.zza((zzlb) versionBuilder.zzf());
                    successPayload = (zzkd) successBuilder.zzf();
                } catch (Exception e) {
                    zze.zzm("BillingLogger", "Unable to create logging payload", e);
                }
                client.logSuccessPayload(successPayload);
            } else {
                int logVersion = BillingLogConstants.version;
                try {
                    zzjx errorBuilder = zzjz.zzc();
                    zzke resultBuilder = zzki.zzc();
                    resultBuilder.zzn(onManagerReadyResult.responseCode);
                    resultBuilder.zzm(onManagerReadyResult.debugMessage);
                    resultBuilder.zzo(20);
                    errorBuilder.zza(resultBuilder);
                    errorBuilder.zzn(5);
                    zzky versionBuilder = zzlb.zzc();
                    versionBuilder.zza(10);
                    errorBuilder.zzm((zzlb) versionBuilder.zzf());
                    errorPayload = (zzjz) errorBuilder.zzf();
                } catch (Exception e) {
                    zze.zzm("BillingLogger", "Unable to create logging payload", e);
                }
                client.logFailurePayload(errorPayload);
            }
        }
        // Any non-zero result from the readiness check selects the V4 SKU based flow for purchases
        // and detail queries; this is fixed for the lifetime of the manager.
        useFlowVer4 = onManagerReadyResult.responseCode != 0;
        Log2.rootTree.d("Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        startServiceConnection(new ServiceConnectionTask(this, 1));
    } // BillingManager

    /**
     * If setup fails, executeOnSuccess is dropped and the listener gets code 4; the response code
     * is stored in both cases, so getBillingClientResponseCode stays -1 until the first setup
     * finishes.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingConnectionListener() {
            @Override
            public void onBillingSetupFinished(BillingResponse billingResult) {
                int billingResponseCode = billingResult.responseCode;
                Log2.rootTree.d("Setup finished. Response code: %s", billingResponseCode);
                if (billingResponseCode == 0) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    mActivity.runOnUiThread(new ListenerCallback(activityListener, 4));
                }
                // Set after the callback has run, so code inside executeOnSuccess still sees the
                // previous value.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeServiceRequest reconnects and then runs its request.
                mIsServiceConnected = false;
            }
        });
    } // startServiceConnection

    public static void deliverProductsDetailsV5(BillingManager manager, BillingResponse billingResult, ArrayList productInfoList) {
        manager.notifyProductsDetailsV5(billingResult, productInfoList);
    }

    /**
     * Passes the loaded products to the listener.
     */
    private void notifyProductsDetailsV5(final BillingResponse billingResult, final List<ProductInfo> productInfoList) {
        activityListener.onProductsUpdated(billingResult, productInfoList);
    }

    public static void deliverProductsUpdatedV4(BillingManager manager, BillingResponse billingResult, ArrayList productInfoList) {
        manager.notifyProductsUpdatedV4(billingResult, productInfoList);
    }

    /**
     * Passes the loaded products to the listener.
     */
    private void notifyProductsUpdatedV4(final BillingResponse billingResult, final List<ProductInfo> productInfoList) {
        activityListener.onProductsUpdated(billingResult, productInfoList);
    }

    public static void deliverPurchasesUpdatedAsync(BillingManager manager, int[] resultCode) {
        manager.notifyPurchasesUpdatedAsync(resultCode);
    }

    private void notifyPurchasesUpdatedAsync(int[] resultCode) {
        activityListener.onPurchasesUpdated(resultCode[0]);
    }

    public static void deliverPurchasesUpdatedSync(BillingManager manager, int[] resultCode) {
        manager.notifyPurchasesUpdatedSync(resultCode);
    }

    private void notifyPurchasesUpdatedSync(int[] resultCode) {
        activityListener.onPurchasesUpdated(resultCode[0]);
    }

    public void destroy() {
        Log2.rootTree.d("Destroying the manager");
        // The client is released only when it is ready; a client that never connected is kept and
        // not ended.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**********************************************************************************************************************************
     * Handle a callback that purchases were updated from the Billing library
     * Notifies the listener on cancellation or missing purchases, otherwise verifies the purchases on the server.
     */

    @Override
    public void onPurchasesUpdated(BillingResponse billingResult, List<Purchase> purchaseList) {
        int resultCode = billingResult.responseCode;
        Log2.rootTree.d("onPurchasesUpdated, resultCode: %1$d, count: %2$d", resultCode, purchaseList == null ? 0 : purchaseList.size());
        // Result code 1 and a null purchase list both send the same listener code 2 and do no
        // verification.
        if (resultCode == 1) {
            mActivity.runOnUiThread(new ListenerCallback(activityListener, 2));
        } else if (purchaseList != null) {
            verifyPurchases(purchaseList);
        } else {
            mActivity.runOnUiThread(new ListenerCallback(activityListener, 2));
        }
    }

    private void verifyPurchases(List<Purchase> purchaseList) {
        // verify all purchases and notify the activityListener when all verifications are either done or failed
        VerificationService verificationService = VerificationService.getInstance();
        // Cleared only when the remaining counter reaches zero, either below once every purchase
        // was skipped or in onVerificationComplete after the last server reply; a list where all
        // purchases are skipped clears it immediately.
        inVerification = true;
        // A one-element array so the count can be shared with and changed by the completion
        // listener; it counts pending purchases found in this batch.
        final int[] purchasedResultCode = {0};
        // One count per purchase in the list; every branch of the loop must decrement it exactly
        // once (directly, or later in onVerificationComplete), otherwise the completion callback
        // never fires.
        final AtomicInteger remaining = new AtomicInteger(purchaseList.size());
        for (final Purchase purchase : purchaseList) {
            JSONObject jo = purchase.c;
            // A token already being verified by an earlier callback is not sent again, but it
            // still uses up its slot in the counter.
            if (mTokensBeingVerified.contains(purchase.b())) {
                Log2.rootTree.d("Token has already being verified -> skipping verification");
                // still there could be several requests for the same purchase
                remaining.decrementAndGet();
            } else {
                // verify only purchase we want to verify
                if (purchase.a().size() != 0 && "noads1y01b".equals(purchase.a().get(0))) {
                    // A missing purchaseState is read as 1, so such a purchase is sent to the
                    // server like a purchased one.
                    int purchaseState = jo.optInt("purchaseState", 1);
                    // state 4 is a pending purchase
                    if (purchaseState != 4) {
                        // The token is recorded before the request starts, so a repeated
                        // onPurchasesUpdated arriving during the call skips it;
                        // onVerificationComplete removes it again.
                        mTokensBeingVerified.add(purchase.b());
                        Log2.rootTree.d("Verifying purchase on server: %s", purchase.a);
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("objType", "verifyInAppPurchase");
                        data.put("packageName", jo.optString("packageName"));
                        data.put("skuId", purchase.a().get(0));
                        data.put("purchaseToken", purchase.b());
                        RequestOptions requestOptions = new RequestOptions();
                        // The timeout applies to the server call that verifies this one token.
                        requestOptions.timeout = 70L;
                        Executor executor = verificationService.executor;
                        // Each purchase gets its own chain; the replies can come back in any
                        // order, and each one decrements the shared counter in
                        // onVerificationComplete.
                        VerificationService.ready.getTask().continueWithTask(executor, new TaskFunction(verificationService, requestOptions, 1)).continueWithTask(executor, new RequestTask(verificationService, "purchases", data, requestOptions, 6)).addOnCompleteListener(new TaskCompleteListener(this, purchase, remaining, purchasedResultCode, 1));
                    } else {
                        Log2.rootTree.d("Product not in purchased state -> skipping verification");
                        // Always true in this branch, since it is reached only when purchaseState
                        // is 4.
                        if (purchaseState == 4) {
                            purchasedResultCode[0]++;
                        }
                        remaining.decrementAndGet();
                    }
                } else {
                    Log2.rootTree.d("No product %s -> skipping verification", "noads1y01b");
                    remaining.decrementAndGet();
                }
            } // if other verification is in place
        } // for purchase : purchaseList
        // Reached with zero only when no request was started in the loop; otherwise the last
        // finished request in onVerificationComplete sends the notification.
        if (remaining.get() <= 0) {
            Log2.rootTree.d("Verification finished");
            inVerification = false;
            mActivity.runOnUiThread(new VerificationTask(this, purchasedResultCode, 0));
        }
    } // verifyPurchases

    public void initiatePurchaseFlow(final String productId) {
        if (useFlowVer4) {
            initiatePurchaseFlowV4(productId);
        } else {
            initiatePurchaseFlowV5(productId);
        }
    } // initiatePurchaseFlow


    private void initiatePurchaseFlowV4(final String productId) {
        executeServiceRequest(new ServiceRequest(this, productId, 1));
    } // initiatePurchaseFlowV4

    private void initiatePurchaseFlowV5(final String productId) {
        executeServiceRequest(new ServiceRequest(this, productId, 0));
    } // initiatePurchaseFlowV5

    public static void startPurchaseFlowV4(BillingManager manager, String productId) {
        manager.launchPurchaseFlowV4(productId);
    }

    private void launchPurchaseFlowV4(final String productId) {
        Log2.rootTree.d("Launching in-app purchase flow");
        // Details are cached only by onSkuDetailsResponse, so queryProductsDetailsAsync must have
        // finished for this id first.
        SkuDetails skuDetails = mSkuDetailsMap.get(productId);
        if (skuDetails == null) {
            Log2.logThrowable(new SCException("Cannot initiate purchase flow, skuDetailsMap doesn't contain skuId"));
            return;
        }
        BillingFlowBuilder billingFlowBuilder = new BillingFlowBuilder();
        billingFlowBuilder.options = new PurchaseOptions(5);
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(skuDetails);
        billingFlowBuilder.skuDetailsList = skuDetailsList;
        PurchaseFlowParams billingFlowParams = billingFlowBuilder.build();
        BillingResponse responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // we will not process the response here, but in the onPurchasesUpdated callback
        if (responseCode.responseCode != 0) {
            Log2.rootTree.e("Launching billing flow returned error %s", responseCode.debugMessage);
        }
    } // launchPurchaseFlowV4

    public static void startPurchaseFlowV5(BillingManager manager, String productId) {
        manager.launchPurchaseFlowV5(productId);
    }

    private void launchPurchaseFlowV5(final String productId) {
        Log2.rootTree.d("Launching in-app purchase flow");
        // Filled only by onProductDetailsResponse; without an earlier successful V5 query no flow
        // is launched.
        ProductDetailsCompat productDetails = mProductDetailsMap.get(productId);
        if (productDetails == null) {
            Log2.logThrowable(new SCException("Cannot initiate purchase flow, productDetailsMap doesn't contain productId"));
            return;
        }
        ProductOfferParamsBuilder productDetailsParamsBuilder = new ProductOfferParamsBuilder();
        productDetailsParamsBuilder.productDetails = productDetails;
        // A product without offer details gets no offer token; that is accepted for one-time
        // products, while subscription products fail the check below.
        if (productDetails.getOfferDetails() != null) {
            productDetails.getOfferDetails().getClass();
            String offerToken = productDetails.getOfferDetails().offerToken;
            if (offerToken != null) {
                productDetailsParamsBuilder.offerToken = offerToken;
            }
        }
        zzbe.zzc((ProductDetailsCompat) productDetailsParamsBuilder.productDetails, "ProductDetails is required for constructing ProductDetailsParams.");
        if (((ProductDetailsCompat) productDetailsParamsBuilder.productDetails).subscriptionOffers != null) {
            zzbe.zzc((String) productDetailsParamsBuilder.offerToken, "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        FixedList productDetailsParamsList = RegularSet.copyOf(new ProductOfferParams(productDetailsParamsBuilder));
        BillingFlowBuilder billingFlowBuilder = new BillingFlowBuilder();
        billingFlowBuilder.options = new PurchaseOptions(5);
        billingFlowBuilder.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
        PurchaseFlowParams billingFlowParams = billingFlowBuilder.build();
        BillingResponse responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // we will not process the response here, but in the onPurchasesUpdated callback
        if (responseCode.responseCode != 0) {
            Log2.rootTree.e("Launching billing flow returned error %s", responseCode.debugMessage);
        }
    } // launchPurchaseFlowV5


    /**
     * Requests made while disconnected are not queued; each one starts its own connection and runs
     * only when that setup succeeds.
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

    private void onSetupSuccess() {
        mActivity.runOnUiThread(new ListenerCallback(activityListener, 1));
        Log2.rootTree.d("Setup successful. Querying inventory.");
        queryInAppPurchases();
    }

    public static void startQueryInAppPurchases(BillingManager manager) {
        manager.doQueryInAppPurchases();
    }

    private void doQueryInAppPurchases() {
        BillingClientApi billingClientApi = mBillingClient;
        ResponseListener listener = new ResponseListener(this);
        DefaultBillingClient client = (DefaultBillingClient) billingClientApi;
        BillingResponse result = null;
        if (!client.isReady()) {
            result = BillingResults.SERVICE_DISCONNECTED;
            client.logEvent(2, 9, result);
            listener.onQueryResponse(result, zzco.zzl());
        } else if (TextUtils.isEmpty("inapp")) {
            zze.zzl("BillingClient", "Please provide a valid product type.");
            result = BillingResults.INVALID_PRODUCT_TYPE;
            client.logEvent(50, 9, result);
            listener.onQueryResponse(result, zzco.zzl());
        } else if (DefaultBillingClient.runWithTimeout(new QueryTask(6, client, listener), 30000L,
                new RetryTask(28, client, listener, false), client.getWorkerExecutor(), client.getMainHandler()) == null) {
            result = client.createErrorResult();
            client.logEvent(25, 9, result);
            listener.onQueryResponse(result, zzco.zzl());
        }
    }

    /**********************************************************************************************************************************
     * Loads the purchase data saved on the server for the current user.
     *
     */

    public static void checkPurchasesSavedOnServer(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        Log2.rootTree.d("Loading purchase data from server");
        String userId = appSettings.getUserId();
        // Without a stored user id nothing is loaded and the local settings are not changed.
        if (userId == null) {
            return;
        }
        FirebaseFirestore.c().a("purchases").f(userId).c().addOnSuccessListener(new LoadCallback(appSettings, 1));
    } // checkPurchasesSavedOnServer

    /*** Parse purchase data from server and set it to appSettings  */
    public static void applyServerPurchaseData(AppSettings appSettings, MonitorDocument monitorDocument) {
        applyServerPurchaseDataInternal(appSettings, monitorDocument);
    }

    private static void applyServerPurchaseDataInternal(AppSettings appSettings, MonitorDocument monitorDocument) {
        long newTime = 0;
        Map<String, Object> data = monitorDocument.getData();
        if (data != null && data.containsKey("noads1y01")) {
            try {
                HashMap<String, Object> noads1y01 = (HashMap<String, Object>) data.get("noads1y01");
                if (noads1y01 != null && noads1y01.containsKey("newTime")) {
                    Options options = (Options) noads1y01.get("newTime");
                    // Firestore timestamp converted to epoch milliseconds, e.g. 1700000000 s and
                    // 500000000 ns give 1700000000500 ms.
                    newTime = options.seconds * 1000L + options.nanoseconds / 1000000;
                }
            } catch (Exception e) {
                Log2.rootTree.e("Error decoding purchases data from server: %s", e.getMessage());
            }
        }
        // Any missing or unreadable value leaves newTime at 0, and the 0 is written below, which
        // clears a locally stored no-ads time.
        if (newTime > 0) {
            Log2.rootTree.d("We have newTime of noads1y01 in response %s", new Date(newTime));
        } else {
            Log2.rootTree.d("No purchases on server");
        }
        appSettings.setNoAds1YUntil(newTime);

        long hdSecs = 0;
        if (data != null && data.containsKey("hdSecs")) {
            try {
                // A non-long value throws ClassCastException and hdSecs stays 0; the int cast
                // below truncates values beyond the int range.
                hdSecs = (long) data.get("hdSecs");
                Log2.rootTree.d("Setting HD video usage from server to %d seconds", hdSecs);
            } catch (Exception e) {
                Log2.rootTree.e("Error decoding hdSecs data from server: %s", e.getMessage());
            }
        } else {
            Log2.rootTree.d("No HD video usage on server");
        }
        appSettings.setHdVideoUsage((int) hdSecs);
    } // applyServerPurchaseData

    /**********************************************************************************************************************************
     * Queries the existing in-app purchases.
     */

    public void queryInAppPurchases() {
        executeServiceRequest(new ServiceConnectionTask(this, 0));
    } // queryInAppPurchases

    /**********************************************************************************************************************************
     * Queries the details of a product with the V4 or the V5 billing flow.
     */

    public void queryProductsDetailsAsync(final String productType, final String productId) {
        if (useFlowVer4) {
            querySkuDetailsAsyncV4(productType, productId);
        } else {
            queryProductsDetailsAsyncV5(productType, productId);
        }
    } // queryProductDetails

    private void queryProductsDetailsAsyncV5(final String productType, final String productId) {
        executeServiceRequest(new ServiceRequestWithArgs(this, productType, productId, 0));
    } // queryProductsDetailsAsyncV5

    private void querySkuDetailsAsyncV4(final String productType, final String productId) {
        executeServiceRequest(new ServiceRequestWithArgs(this, productType, productId, 1));
    } // querySkuDetailsAsyncV4

    public static void startSkuDetailsQueryV4(BillingManager manager, String productType, String productId) {
        manager.doQuerySkuDetailsV4(productType, productId);
    }

    private void doQuerySkuDetailsV4(final String productType, final String productId) {
        // Any type other than "inapp" is queried as "subs".
        String skuType = "inapp".equals(productType) ? "inapp" : "subs";
        FixedList productIdList = RegularSet.copyOf(productId);
        ArrayList productIdStringList = new ArrayList(productIdList);
        TaskAction taskAction = new TaskAction(20, false);
        taskAction.productType = skuType;
        taskAction.productList = productIdStringList;
        mBillingClient.querySkuDetails(taskAction, new ResponseListener(this));
    }

    public static void handleSkuDetailsResponse(BillingManager manager, BillingResponse billingResult, List skuDetailsList) {
        manager.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    private void onSkuDetailsResponse(final BillingResponse billingResult, final List<SkuDetails> skuDetailsList) {
        final ArrayList<ProductInfo> payload = new ArrayList<>();
        // On failure the listener still gets an empty list and the cached details are kept.
        if (billingResult.responseCode == 0 && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject skuJson = skuDetails.b;
                mSkuDetailsMap.put(skuJson.optString("productId"), skuDetails);
                payload.add(new ProductInfo(skuJson.optString("productId"),
                        skuJson.optString("title"),
                        skuJson.optString("price")));
            }
        }
        mActivity.runOnUiThread(new ProductsUpdateTask(this, billingResult, payload, 1));
    } // onSkuDetailsResponse

    public static void handleProductDetailsResponse(BillingManager manager, BillingResponse billingResult, ArrayList productDetailsList) {
        manager.onProductDetailsResponse(billingResult, productDetailsList);
    }

    private void onProductDetailsResponse(final BillingResponse billingResult, final List<ProductDetailsCompat> productDetailsList) {
        final ArrayList<ProductInfo> payload = new ArrayList<>();
        if (billingResult.responseCode == 0) {
            // Assumes a non-null list whenever the response code is 0.
            for (ProductDetailsCompat eachProduct : productDetailsList) {
                mProductDetailsMap.put(eachProduct.productId, eachProduct);
                payload.add(new ProductInfo(eachProduct.productId,
                        eachProduct.title,
                        eachProduct.getOfferDetails() == null ? null : eachProduct.getOfferDetails().formattedPrice));
            }
        }
        mActivity.runOnUiThread(new ProductsUpdateTask(this, billingResult, payload, 0));
    } // queryProductsDetailsAsync

    public static void startProductDetailsQueryV5(BillingManager manager, String productType, String productId) {
        manager.doQueryProductDetailsV5(productType, productId);
    }

    private void doQueryProductDetailsV5(final String productType, final String productId) {
        PairSource pairSource = new PairSource(23, false);
        pairSource.productType = productType;
        pairSource.productId = productId;
        // The "first_party" type is rejected before building the query; otherwise the id and type
        // must be non-null, and all products must share one type, with "play_pass_subs" not
        // counted.
        if (!"first_party".equals(productType)) {
            if ((String) pairSource.productId != null) {
                if ((String) pairSource.productType != null) {
                    FixedList products = RegularSet.copyOf(new StringPair(pairSource));
                    QueryBuilder queryBuilder = new QueryBuilder(4);
                    if (products != null && !products.isEmpty()) {
                        Set typesFromTheProductList = new HashSet();
                        IndexedListIterator sizedIteration = products.listIterator(0);
                        while (sizedIteration.hasNext()) {
                            StringPair productNamePair = (StringPair) sizedIteration.next();
                            if (!"play_pass_subs".equals(productNamePair.productType)) {
                                typesFromTheProductList.add(productNamePair.productType);
                            }
                        }
                        if (typesFromTheProductList.size() > 1) {
                            Log2.rootTree.e("All products should be of the same product type.");
                        } else {
                            queryBuilder.params = zzco.zzk(products);
                            if (queryBuilder.params != null) {
                                ProductDetailsRequest productDetailsRequest = new ProductDetailsRequest(queryBuilder);
                                mBillingClient.queryProductDetails(productDetailsRequest, new ResponseListener(this));
                            } else {
                                Log2.rootTree.e("Product list must be set to a non empty list.");
                            }
                        }
                    } else {
                        Log2.rootTree.e("Product list cannot be empty.");
                    }
                } else {
                    Log2.rootTree.e("Product type must be provided.");
                }
            } else {
                Log2.rootTree.e("Product id must be provided.");
            }
        } else {
            Log2.rootTree.e("Serialized doc id must be provided for first party products.");
        }
    }


    /**********************************************************************************************************************************
     * Consumes the verified no-ads purchase.
     *
     */

    private void consumePurchases(Purchase purchases) {
        // Only the no-ads product is consumed; other products stay owned.
        if (!purchases.a().isEmpty() && "noads1y01b".equals(purchases.a().get(0))) {
            Log2.rootTree.d("Consuming %s", purchases.a().get(0));
            consumeAsync(purchases.b());
        }
    } // consumePurchases

    private void consumeAsync(final String purchaseToken) {
        // A token is consumed only once at a time; it is removed again in onConsumeFinished
        // whatever the result.
        if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log2.rootTree.d("Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);
        executeServiceRequest(new ServiceRequest(this, purchaseToken, 2));
    } // consumeAsync

    public static void handleConsumeFinished(BillingManager manager, BillingResponse billingResult, String token) {
        manager.onConsumeFinished(billingResult, token);
    }

    private void onConsumeFinished(final BillingResponse billingResult, final String token) {
        Log2.rootTree.d("Consumption finished. Purchase token: " + token + ", result: " + billingResult);
        mTokensToBeConsumed.remove(token);
        // Notify the listener that the consumption finished
        mActivity.runOnUiThread(new ListenerCallback(activityListener, 0));
    }

    public static void startConsume(BillingManager manager, String token) {
        manager.doConsume(token);
    }

    private void doConsume(final String token) {
        if (token != null) {
            ConsumeRequest consumeParams = new ConsumeRequest();
            consumeParams.purchaseToken = token;
            mBillingClient.consume(new ResponseListener(this), consumeParams);
        } else {
            Log2.rootTree.e("Purchase token must be set");
        }
    }

    public static void handleVerificationComplete(BillingManager manager, Purchase purchase, AtomicInteger remaining, int[] purchasedResultCode, Task task) {
        manager.onVerificationComplete(purchase, remaining, purchasedResultCode, task);
    }

    private void onVerificationComplete(Purchase purchase, AtomicInteger remaining, int[] purchasedResultCode, Task<VerificationResult> task) {
        Log2.rootTree.d("Verification isComplete: " + task.isComplete() + ", isCanceled: " + task.isCanceled() + ", isSuccessful: " + task.isSuccessful());
        if (task.getException() != null) {
            Log2.rootTree.e(task.getException(), "Error verifying purchase: %s", task.getException().getMessage());
        }
        // Only a reply with result "ok" and a newTime stores the time and consumes the purchase; a
        // missing or non-long newTime is caught and reported with code 3.
        if (task.isSuccessful() && task.getResult() != null && task.getResult().data != null) {
            HashMap<String, Object> getData = (HashMap<String, Object>) task.getResult().data;
            Log2.rootTree.d("+++ Verification getData: %s", getData);
            try {
                if ("ok".equals((String) getData.get("result"))) {
                    long newTime = (long) getData.get("newTime");
                    Log2.rootTree.d("Got a verified purchase noAds1Y until " + new Date(newTime) + ": " + purchase);
                    AppSettings.getInstance(mActivity).setNoAds1YUntil(newTime);
                    consumePurchases(purchase);
                } else {
                    Log2.rootTree.e("Purchase not valid %s", purchase);
                    mActivity.runOnUiThread(new ListenerCallback(activityListener, 3));
                }
            } catch (NullPointerException | ClassCastException e) {
                Log2.rootTree.e("Purchase verification got strange response %s", e.getMessage());
                mActivity.runOnUiThread(new ListenerCallback(activityListener, 3));
            }
        } else {
            mActivity.runOnUiThread(new ListenerCallback(activityListener, 3));
        }
        // Removed whatever the outcome, so a later callback can verify the same token again.
        mTokensBeingVerified.remove(purchase.b());
        // The last reply to arrive notifies once for the whole batch, with the count of pending
        // purchases.
        if (remaining.decrementAndGet() <= 0) {
            Log2.rootTree.d("Verification finished");
            inVerification = false;
            mActivity.runOnUiThread(new VerificationTask(this, purchasedResultCode, 1));
        }
    }

    public boolean isInVerification() {
        return inVerification;
    }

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
