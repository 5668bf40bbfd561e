package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's in-app billing service, which can't be had here. It answers as
 * the store does for a user who has bought nothing: subscriptions are supported, no purchase is
 * owned, and a purchase gives the intent of the store's purchase screen, whose answer reaches the
 * calling activity as an activity result.
 */
public class InAppBillingService {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type))
                ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        return owned;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) throws RemoteException {
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", RESULT_OK);
        buy.putParcelable("BUY_INTENT", new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type));
        return buy;
    }
}
