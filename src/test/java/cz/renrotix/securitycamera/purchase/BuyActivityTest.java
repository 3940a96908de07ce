/*
 * Drives BuyActivity against PlayStoreHost, which the tests fill with products and purchase
 * grants. It checks what a purchase leaves behind: the no-ads expiry in AppSettings, the consumed
 * purchase tokens and the screen's views. Setup resets the store before each test and offers one
 * priced product, so every test starts with no grants and no consumed tokens. A purchase already
 * saved in Firestore is checked through the monitor home, which reads it at start.
 */
package cz.renrotix.securitycamera.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreHost;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Date;

import cz.renrotix.securitycamera.AppTestBase;
import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import unnamed.ViewIds;

/** Buying a year without ads through the Play Billing stand-in and the server check. */
public class BuyActivityTest extends AppTestBase {
    private AppSettings settings;

    @Before
    public void setUp() {
        signIn();
        // Reset comes first so that grants or consumed tokens from an earlier test cannot leak in.
        // productMissingInTheStoreClosesTheScreen resets again to remove the product added on the
        // next line.
        PlayStoreHost.reset();
        PlayStoreHost.addProduct("noads1y01b", "No ads for one year", "€4.99");
        settings = AppSettings.getInstance(context);
        // the server check goes to the Cloud Functions host that NetWheel sets up
        NetWheel.getInstance(context);
    }

    /** A registered monitor opens the purchase from its home's drawer. */
    private BuyActivity openFromMonitorDrawer() {
        // With a monitor id stored, MainActivity forwards to MonitorActivity, whose drawer holds
        // the buy item.
        settings.setMonitorId("mon-1");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, home).setup().get();
        NavigationView drawer = monitor.findViewById(ViewIds.navig_drawer_mon);
        // performIdentifierAction returns true only when the menu handled the item, so this fails
        // if the buy entry is missing or ignored.
        assertTrue(drawer.getMenu().performIdentifierAction(ViewIds.navig_buy, 0));
        Intent buy = shadowOf(monitor).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        return Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
    }

    @Test
    public void grantedPurchaseIsVerifiedStoredAndConsumed() throws Exception {
        BuyActivity activity = openFromMonitorDrawer();
        // The price arrives later from the store's product query, so the test polls until the
        // label holds it.
        waitFor(() -> "€4.99".contentEquals(text(activity, ViewIds.buy_noads1y_price)));
        assertEquals("€4.99", text(activity, ViewIds.buy_noads1y_price).toString());
        assertEquals(View.GONE, activity.findViewById(ViewIds.buy_wait_progress_cover).getVisibility());
        // the button tells until when a purchase made now removes the ads
        assertTrue(text(activity, ViewIds.buy_noads1y_btn).toString().startsWith("Buy, no ads until "));

        // Without this grant the purchase flow ends unpaid, as withoutGrantThePurchaseStaysUnpaid
        // shows.
        PlayStoreHost.grantNextPurchase("noads1y01b", false);
        activity.findViewById(ViewIds.buy_noads1y_btn).performClick();

        long now = System.currentTimeMillis();
        waitFor(() -> !PlayStoreHost.consumedTokens().isEmpty());
        assertEquals(1, PlayStoreHost.consumedTokens().size());
        // 360 days are 360 × 24 × 3600 × 1000 = 31,104,000,000 ms, so the expiry must lie at least
        // that far past a moment taken after the click.
        assertTrue(settings.getNoAds1YUntil() > now + 360L * 24 * 3600 * 1000);
        assertFalse(settings.showAds());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.buy_noads1y_bought).getVisibility());
    }

    /** A purchase saved on the server by another device of the user removes the ads when the monitor home starts. */
    @Test
    public void purchaseSavedOnServerIsReadWhenTheMonitorHomeStarts() throws Exception {
        long until = System.currentTimeMillis() + 100L * 24 * 3600 * 1000;
        // The expiry is stored as a Firestore Timestamp under a product key in the user's
        // purchases document. 100 days are 8,640,000,000 ms.
        FirebaseFirestore.getInstance().collection("purchases").document("uid-1").set(Collections.singletonMap("noads1y01",
                Collections.singletonMap("newTime", new Timestamp(new Date(until)))));
        settings.setMonitorId("mon-1");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildActivity(MonitorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The read happens asynchronously; the exact equality shows that the millisecond value
        // comes through the Timestamp unchanged.
        waitFor(() -> settings.getNoAds1YUntil() == until);
        assertEquals(until, settings.getNoAds1YUntil());
        assertFalse(settings.showAds());
    }

    @Test
    public void withoutGrantThePurchaseStaysUnpaid() throws Exception {
        // Built directly, without the drawer path. The wait for the progress cover to go gives the
        // same state that the granted test reaches once the price is shown.
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        waitFor(() -> activity.findViewById(ViewIds.buy_wait_progress_cover).getVisibility() == View.GONE);

        activity.findViewById(ViewIds.buy_noads1y_btn).performClick();
        // The button stays disabled while the purchase flow runs and is enabled again once the
        // flow ends without a grant.
        assertFalse(activity.findViewById(ViewIds.buy_noads1y_btn).isEnabled());
        waitFor(() -> activity.findViewById(ViewIds.buy_noads1y_btn).isEnabled());

        assertTrue(activity.findViewById(ViewIds.buy_noads1y_btn).isEnabled());
        assertEquals(0, settings.getNoAds1YUntil());
        assertTrue(PlayStoreHost.consumedTokens().isEmpty());
    }

    @Test
    public void productMissingInTheStoreClosesTheScreen() throws Exception {
        PlayStoreHost.reset();
        // With the store emptied, the product query finds nothing and the activity finishes
        // itself.
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeNoAdsShowsItsExpiryAndHidesAds() {
        // 10 days ahead is 864,000,000 ms. It is set before the screen opens, so the screen shows
        // the bought state at once without a purchase.
        settings.setNoAds1YUntil(System.currentTimeMillis() + 10L * 24 * 3600 * 1000);
        assertFalse(settings.showAds());
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        TextView bought = activity.findViewById(ViewIds.buy_noads1y_bought);
        assertEquals(View.VISIBLE, bought.getVisibility());
        // The message argument puts the label's actual text into the failure report.
        assertTrue(bought.getText().toString(), bought.getText().toString().contains("(10 days left)"));
    }

    private static CharSequence text(BuyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
