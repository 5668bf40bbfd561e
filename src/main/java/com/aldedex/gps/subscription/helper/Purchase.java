package com.aldedex.gps.subscription.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, in its JSON purchase data.
 */
public class Purchase {
    String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
