/*
 * Walks the subscription screen that a plain launch opens: the main offer, a three-day offer after
 * a cancelled purchase or the first close, and the way on to MainActivity. Purchases go through
 * IabHelper and the billing service, whose buy intent the host records; the test answers it as the
 * store would with receiveResult. The outcome is read from the STATUS preference, NOT_SUB or
 * SUB_PAID. The last test checks IabHelper's own order: setup before purchase, one pending
 * purchase at a time, and results matched by request code.
 */
package com.aldedex.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.aldedex.gps.subscription.helper.IabHelper;
import com.aldedex.gps.subscription.helper.IabResult;
import com.aldedex.gps.subscription.helper.Purchase;
import com.aldedex.gps.utils.MyPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private final AppHost host = new AppHost();

    private String status() {
        return MyPreferenceHelper.getStringValue("STATUS", host.app);
    }

    /**
     * The 100 ms run lets handlers posted by the click complete before the next assertion.
     */
    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.run(100);
    }

    /**
     * Each purchase adds a buy intent, so the latest one is the purchase just started; its sku
     * extra names the product.
     */
    private Intent purchaseScreen() {
        return host.external.get(host.external.size() - 1);
    }

    private boolean shown(int id) {
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offerThenCancelledPurchaseShowsThreeDaysOffer() {
        host.launch().run(500);
        assertTrue(host.top() instanceof SubscriptionActivity);
        assertTrue(shown(R.id.ctSubMain));
        assertFalse(shown(R.id.ctSub3Days));

        tap(R.id.textViewPremiumSubMain);
        assertEquals("gps_compass_premium", purchaseScreen().getStringExtra("sku"));
        // A cancelled store answer must switch to the three-day offer without changing the status.
        shadowOf(host.top()).receiveResult(purchaseScreen(), Activity.RESULT_CANCELED, null);
        host.run(100);
        assertTrue(shown(R.id.ctSub3Days));
        assertFalse(shown(R.id.ctSubMain));
        assertEquals("NOT_SUB", status());

        tap(R.id.tvCancel);
        assertTrue(shown(R.id.ctSubMain));
        tap(R.id.textViewFreeTrialSubMain);
        assertEquals("gps_compass_free_trial", purchaseScreen().getStringExtra("sku"));

        // Back press is ignored here: the screen stays open.
        host.top().onBackPressed();
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void closeButtonAppearsAfterSevenSecondsThenLeadsOn() {
        // At 6.5 s the close button is still hidden and by 7.5 s it shows.
        host.launch().run(6500);
        assertFalse(shown(R.id.imgCloseSubMain));
        host.run(1000);
        assertTrue(shown(R.id.imgCloseSubMain));
        // The first close moves from the main offer to the three-day offer; the second leaves for
        // MainActivity, still NOT_SUB.
        tap(R.id.imgCloseSubMain);
        assertTrue(shown(R.id.ctSub3Days));
        tap(R.id.imgCloseSubMain);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("NOT_SUB", status());
    }

    @Test
    public void paidPurchaseStoresStatusAndOpensMainScreen() {
        host.launch().run(500);
        tap(R.id.textViewPremiumSubMain);
        // Response code 0 is success, and the purchase data names the premium product.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gps_compass_premium\"}");
        shadowOf(host.top()).receiveResult(purchaseScreen(), Activity.RESULT_OK, answer);
        host.run(100);
        assertEquals("SUB_PAID", status());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void listedCountrySkipsTheStoreAndAsksForRatingOnFirstThreeLaunches() {
        // With SIM country VN the app skips the offer on every launch and sets SUB_PAID. The
        // showRate extra is true on launches 1 to 3 and false on launch 4.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("VN");
        for (int launch = 1; launch <= 4; launch++) {
            host.launch().run(100);
            assertTrue(host.top() instanceof MainActivity);
            assertEquals(launch <= 3, host.top().getIntent().getBooleanExtra("showRate", false));
            assertEquals("SUB_PAID", status());
        }
    }

    @Test
    public void billingHelperRefusesWhatIsNotItsPendingPurchase() throws Exception {
        IabHelper helper = new IabHelper(host.app, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        IabHelper.OnIabPurchaseFinishedListener none = (result, purchase) -> fail();
        // Before startSetup, a purchase is refused with IllegalStateException.
        try {
            helper.launchSubscriptionPurchaseFlow(new Activity(), "gps_compass_premium", 1001, none);
            fail("launched before setup");
        } catch (IllegalStateException expected) {
        }
        // Setup binds to the billing service, which supports subscriptions, so the result must not
        // be a failure.
        helper.startSetup(result -> assertFalse(result.isFailure()));

        // One-element arrays let the lambda hand the result and purchase back to the test.
        IabResult[] result = new IabResult[1];
        Purchase[] purchase = new Purchase[1];
        Activity activity = host.launch().top();
        helper.launchSubscriptionPurchaseFlow(activity, "gps_compass_premium", 1001, (r, p) -> {
            result[0] = r;
            purchase[0] = p;
        });
        try {
            // While the first purchase waits for its result, a second is refused with
            // IabAsyncInProgressException.
            helper.launchSubscriptionPurchaseFlow(activity, "gps_compass_premium", 1001, none);
            fail("two purchases at once");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A request code other than the pending 1001 isn't handled and returns false.
        assertFalse(helper.handleActivityResult(123, Activity.RESULT_OK, null));
        // The matching code is handled even though the intent carries no response or purchase
        // data; the listener gets a failure and no purchase.
        assertTrue(helper.handleActivityResult(1001, Activity.RESULT_OK, new Intent()));
        assertTrue(result[0].isFailure());
        assertNull(purchase[0]);
        // The purchase is no longer pending after one result, so the same code is refused.
        assertFalse(helper.handleActivityResult(1001, Activity.RESULT_OK, new Intent()));
    }
}
