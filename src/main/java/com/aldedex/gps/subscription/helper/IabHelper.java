/*
 * Runs subscription billing calls against a billing service object in three steps. startSetup asks
 * whether subscriptions are supported and records the answer; the query and purchase calls throw
 * IllegalStateException until it has succeeded. A single flag allows one asynchronous operation at
 * a time. The inventory query clears it on the main thread before its callback. The purchase flow
 * clears it on an early failure, or in handleActivityResult, which must receive the activity
 * result of the purchase screen. The stored request code and purchase listener tie that result to
 * the pending purchase.
 */
package com.aldedex.gps.subscription.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/**
 * In-app billing for subscriptions through the store's billing service: checks that the store
 * supports subscriptions, reads the ones the user owns and runs the store's purchase flow. One
 * asynchronous operation runs at a time. The public key is kept as given; no signature is
 * checked with it.
 */
public class IabHelper {
    /**
     * Codes from zero up come from the store; the negative ones are the helper's own, so IabResult
     * treats everything but zero as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /**
     * Billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;

    private final Context mContext;
    private final String mSignatureBase64;
    private final InAppBillingService mService = new InAppBillingService();
    private boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Together with mPurchaseListener this marks the pending purchase; the listener, not the code,
     * shows whether one is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity between calls.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown when an asynchronous operation starts while another one runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Runs synchronously: the listener is called on the calling thread before this returns. Any
     * non-OK store answer is reported as IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, dropping the
     * store's own code, and a repeated call can set mSetupDone back to false.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        IabResult result;
        try {
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
            mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
            result = mSetupDone ? new IabResult(response, "Setup successful.")
                    : new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions not available.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        listener.onIabSetupFinished(result);
    }

    /**
     * Asks the store for the owned subscriptions away from the main thread and reports on it.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The setup check throws before the flag is set, so a call made before setup leaves no
        // operation marked as running.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Posting to the main looper puts the flag reset and the callback on the main thread,
        // whichever thread started the query.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            try {
                queryPurchases(inventory);
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            handler.post(() -> {
                // The flag is cleared before the listener runs, so the listener may start another
                // operation.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, inventory);
            });
        }).start();
    }

    /**
     * Fills the given inventory in place. A non-OK code throws before anything is added. A JSON
     * error in one entry throws after earlier entries were added, so the caller gets a partly
     * filled inventory together with a failure result.
     */
    private void queryPurchases(Inventory inventory) throws IabException {
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            for (String purchaseData : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                // Purchases are keyed by product id, so a later entry with the same id replaces an
                // earlier one.
                inventory.addPurchase(new Purchase(purchaseData));
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Starts the store's purchase screen for the subscription; its answer comes back through
     * handleActivityResult with the same request code.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Each early failure clears the flag before calling the listener, so a retry from
                // inside the listener is not refused.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // Stored only once the buy intent is OK, so handleActivityResult matches only a flow
            // that actually reached the store's screen.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startActivityForResult(buyIntentBundle.<Intent>getParcelable(RESPONSE_BUY_INTENT), requestCode);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(
                    new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a request that isn't the pending purchase; otherwise reports the store's
     * answer to the purchase listener and ends the operation.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no purchase is pending, for example when the same result is
        // delivered a second time, which therefore returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is called, so the listener can start a new purchase and a
        // repeated result is ignored.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // The checks run in order: a cancel wins even if data carries a code, then a non-OK result
        // or missing data, then the store's code, then missing purchase data, then parsing.
        // Example: RESULT_OK with RESPONSE_CODE 7 reports code 7 with "Problem purchasing item."
        // and no purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Public, so code outside the helper can also clear the running operation.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            // The message names both the refused operation and the one still running.
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            // Unchecked, unlike IabAsyncInProgressException, so callers are not made to handle it.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
