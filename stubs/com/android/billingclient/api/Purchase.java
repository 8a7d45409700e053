// Stands in for Google Play billing, which cannot be had here: a plain replacement of the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from its JSON: orderId, packageName, purchaseState, purchaseToken, productId. */
public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String json;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.fields = new JSONObject(json);
    }

    public String getOrderId() {
        return fields.optString("orderId");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPackageName() {
        return fields.optString("packageName");
    }

    public int getPurchaseState() {
        return fields.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    /**
     * A missing productId gives a list holding one empty string here; Play Billing then returns an
     * empty list.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(fields.optString("productId"));
        return skus;
    }
}
