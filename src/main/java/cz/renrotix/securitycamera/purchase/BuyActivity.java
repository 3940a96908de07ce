/*
 * Screen for buying the one-year no-ads in-app product "noads1y01b" through a BillingManager,
 * which it creates in onCreate and releases in onDestroy. The manager answers through the
 * BillingListener methods: finished setup triggers a product-details query, and that reply either
 * fills in the title and price and lifts the wait cover, or closes the screen. Purchase and
 * consume updates redraw the status views from the expiry time kept in AppSettings. The progress
 * indicator and the disabled buy button stay on from start-up until the first purchases update.
 * During a buy flow they stay on until a later purchase or consume update arrives while the
 * manager is not verifying, or until the flow is interrupted.
 */
package cz.renrotix.securitycamera.purchase;

import unnamed.ResourceIds3;
import cz.renrotix.securitycamera.R;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cz.renrotix.securitycamera.common.AppSettings;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.AppConfig;
import androidx.activity.OnBackPressedCallback;
import com.android.billingclient.api.BillingResult;
import unnamed.CameraUtils;
import unnamed.InfoDialog;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import unnamed.LayoutRes;
import unnamed.Log2;
import androidx.activity.EdgeToEdge;
import unnamed.StringResources;
import unnamed.ViewIds;
import androidx.core.view.WindowInsetsCompat;

public class BuyActivity extends AppCompatActivity implements BillingListener {

    private BillingManager mBillingManager;
    private Button btnNoAds1Y;
    private TextView viewBoughtNoAds1Y;
    /**
     * Full cover shown from onCreate until a price for the product arrives; a connection error
     * leaves it up with an error text.
     */
    private RelativeLayout progressCover;
    /**
     * Count of purchases still in process, as last reported to onPurchasesUpdated; above zero it
     * makes updateUI show the pending notice.
     */
    private int pendingPurchases;
    /**
     * True until the first purchases update, which then re-enables the button whatever the
     * verification state.
     */
    private boolean startingUp;
    private AppSettings gNotifier;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before super.onCreate so the window draws behind the system
        // bars; the insets listener below supplies the padding instead.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_buy2);
        MaterialToolbar toolbar = findViewById(ViewIds.buy_noads1y_appbar);
        View scrollView = findViewById(ViewIds.buy_noads1y_scroll);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            // Bars and cutout are combined so content also avoids a notch; the toolbar takes the
            // top inset, the scroll view the bottom one, and returning CONSUMED stops the insets
            // from being dispatched further to child views.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            toolbar.setPadding(insets.left, insets.top, insets.right, 0);
            scrollView.setPadding(insets.left, 0, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        gNotifier = AppSettings.getInstance(this);
        mBillingManager = new BillingManager(this, this);
        btnNoAds1Y = findViewById(ViewIds.buy_noads1y_btn);
        btnNoAds1Y.setOnClickListener(view -> startBuyFlow("noads1y01b"));
        viewBoughtNoAds1Y = findViewById(ViewIds.buy_noads1y_bought);
        progressCover = findViewById(ViewIds.buy_wait_progress_cover);
        // The cover hides the offer until onProductsUpdated finds a priced entry for the product.
        progressCover.setVisibility(View.VISIBLE);
        ((TextView)findViewById(ViewIds.buy_noads1y_longer_video)).setText(getString(StringResources.buy_noads1y_adv3, AppConfig.getInstance().WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES()));
        ((TextView)findViewById(ViewIds.buy_noads1y_longer_history)).setText(getString(StringResources.buy_noads1y_adv2, AppConfig.getInstance().PURCHASE_NOADS1Y_ALARMS_HISTORY()));
        TextView viewWhy1y = findViewById(ViewIds.buy_noads1y_why_1y);
        viewWhy1y.setPaintFlags(viewWhy1y.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewWhy1y.setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/help/faqs.html#faq-ads-forever"));
            // The link opens only when some app can handle the view intent, so a device without
            // one does nothing instead of throwing.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        });
        pendingPurchases = 0;
        startingUp = true;
        // The buy button stays disabled until the first purchases update; updateUI meanwhile shows
        // whatever expiry is already stored.
        setInProgress(true);
        updateUI();
        // The result is set to OK up front, so the caller receives it however the screen is left.
        setResult(RESULT_OK);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        Log2.rootTree.d("Created");
    }

    @Override
    public void onDestroy() {
        Log2.rootTree.d("+++ onDestroy");
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 0 is the billing library's OK code; purchases are re-queried on each resume only while
        // the client reports it.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0) {
            Log2.rootTree.d("Querying current purchases");
            mBillingManager.queryInAppPurchases();
        }
        Log2.rootTree.d("Resumed");
    }

    @Override
    public void onPause() {
        Log2.rootTree.d("+++ onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log2.rootTree.d("+++ onStop");
        super.onStop();
    }

    /**
     * Rebuilds the pending notice, the status line and the button caption from pendingPurchases
     * and the stored expiry in milliseconds.
     */
    private void updateUI() {
        long noads1yuntil = gNotifier.getNoAds1YUntil();
        Calendar now = Calendar.getInstance();

        TextView viewPending = findViewById(ViewIds.buy_noads1y_pending);
        if (pendingPurchases > 0) {
            viewPending.setText(getResources().getQuantityString(R.plurals.buy_noads1y_pending, pendingPurchases, pendingPurchases));
            viewPending.setVisibility(View.VISIBLE);
        } else {
            viewPending.setVisibility(View.GONE);
        }
        // Active period: for example, an expiry 36 hours ahead is 1.5 times getOneDayMilis(),
        // which Math.round turns into 2 remaining days.
        if (noads1yuntil > now.getTimeInMillis()) {
            String dateStr = CameraUtils.formatDateMedium(new Date(noads1yuntil));
            int daysRemaining = Math.round((float)(noads1yuntil - now.getTimeInMillis()) / CameraUtils.getOneDayMilis());
            viewBoughtNoAds1Y.setText(getString(StringResources.buy_noads1y_bought_until, dateStr, String.valueOf(daysRemaining)));
            viewBoughtNoAds1Y.setTextColor(getResources().getColor(ResourceIds3.colorPrimaryDark));
            viewBoughtNoAds1Y.setVisibility(View.VISIBLE);
            // The same Calendar is moved to the expiry only after daysRemaining has used the
            // current time, so the button offers a date one year past the current expiry.
            now.setTimeInMillis(noads1yuntil);
            now.add(Calendar.YEAR, 1);
            String expiryStr = CameraUtils.formatDateMedium(now.getTime());
            btnNoAds1Y.setText(getString(StringResources.buy_noads1y_btn_buy_again, expiryStr));
        } else {
            // A stored 0 hides the status line; any other past value is shown as expired in the
            // alert color.
            if (noads1yuntil == 0) {
                viewBoughtNoAds1Y.setVisibility(View.GONE);
            } else {
                String dateStr = CameraUtils.formatDateMedium(new Date(noads1yuntil));
                viewBoughtNoAds1Y.setText(getString(StringResources.buy_noads1y_bought_expired, dateStr));
                viewBoughtNoAds1Y.setTextColor(getResources().getColor(ResourceIds3.colorAlert));
                viewBoughtNoAds1Y.setVisibility(View.VISIBLE);
            }
            // With no active period, the offered end date is one year from now.
            now.add(Calendar.YEAR, 1);
            String expiryStr = CameraUtils.formatDateMedium(now.getTime());
            btnNoAds1Y.setText(getString(StringResources.buy_noads1y_btn_buy, expiryStr));
        }
        btnNoAds1Y.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the transaction indicator and disables the buy button while a billing step is running.
     */
    private void setInProgress(boolean inProgress) {
        LinearProgressIndicator progressTransaction = findViewById(ViewIds.buy_noads1y_transaction_progress2);
        progressTransaction.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        btnNoAds1Y.setEnabled(!inProgress);
    }

    private void showErrorDialog() {
        InfoDialog f = InfoDialog.newInstance(41, null, getString(StringResources.buy_error_dialog_text));
        f.show(getSupportFragmentManager(), "PURCHASE_COMMON_ERROR");
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log2.rootTree.d("Billing connected");
        // Only the single in-app product is requested; the answer arrives in onProductsUpdated.
        mBillingManager.queryProductsDetailsAsync("inapp", "noads1y01b");
    }

    /**
     * The spinner is made invisible and replaced by an error text while the cover stays up, so the
     * offer remains hidden.
     */
    @Override
    public void onConnectionError() {
        ((ProgressBar)findViewById(ViewIds.buy_wait_progress)).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(ViewIds.buy_wait_text)).setText(StringResources.buy_connect_error);
    }

    @Override
    public void onProductsUpdated(BillingResult billingResult, List<BillingManager.ProductInfo> products) {
        boolean foundMySku = false;
        // Only a response code of 0 (OK) is inspected; any other code, an empty list, a different
        // product id or a null price all leave foundMySku false.
        if (billingResult.getResponseCode() == 0) {
            for (BillingManager.ProductInfo skuInfo : products) {
                String productId = skuInfo.getProductId();
                if ("noads1y01b".equals(productId)) {
                    Log2.rootTree.d("Got my purchase %s details, updating UI", productId);
                    // Update the views for this product
                    ((TextView)findViewById(ViewIds.buy_noads1y_title)).setText(skuInfo.getTitle());
                    String price = skuInfo.getFormattedPrice();
                    if (price != null) {
                        ((TextView)findViewById(ViewIds.buy_noads1y_price)).setText(price);
                        progressCover.setVisibility(View.GONE);
                        foundMySku = true;
                    }
                }
            }
        }
        // Without a priced product there is nothing to buy, so the screen closes; its result was
        // already set to OK in onCreate.
        if (!foundMySku) {
            // product details not available, exit the activity
            Log2.rootTree.d("+++ !foundMySku, finishing");
            finish();
        }
    }

    @Override
    public void onPurchasesUpdated(int pendingTransactions) {
        Log2.rootTree.d("+++ onPurchaseUpdated");
        pendingPurchases = pendingTransactions;
        updateUI();
        // After the first update the button comes back only if the manager is not verifying a
        // purchase, so it stays disabled through verification.
        if (startingUp) {
            // first purchases update after start-up
            setInProgress(false);
            startingUp = false;
        } else {
            if (!mBillingManager.isInVerification()) {
                setInProgress(false);
            }
        }
    }

    @Override
    public void onPurchaseVerificationError() {
        Log2.rootTree.d("Purchase error, showing dialog");
        // The views are refreshed before the dialog; the progress state is left as it is.
        updateUI();
        showErrorDialog();
    }

    @Override
    public void onPurchasedInterrupted() {
        Log2.rootTree.e("+++ Purchase interrupted");
        updateUI();
        // An interrupted flow always re-enables the button, verification or not.
        setInProgress(false);
    }

    @Override
    public void onConsumeFinished() {
        Log2.rootTree.d("Consume finished - product purchased");
        updateUI();
        // Same rule as in onPurchasesUpdated: progress ends only once verification is over.
        if (!mBillingManager.isInVerification()) {
            setInProgress(false);
        }
    }


    private void startBuyFlow(String productId) {
        Log2.rootTree.d("Clicked to start buy flow %s", productId);
        // The button is disabled before the flow starts, so it cannot launch another one while
        // this one runs.
        setInProgress(true);
        mBillingManager.initiatePurchaseFlow(productId);
    }
}
