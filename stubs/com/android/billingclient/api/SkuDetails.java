// Stands in for Google Play billing, which cannot be had here: a plain replacement of the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product, read from its JSON: productId, price_amount_micros, price_currency_code. */
public class SkuDetails {
    private final String json;
    private final JSONObject fields;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.fields = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public long getPriceAmountMicros() {
        return fields.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return fields.optString("price_currency_code");
    }

    public String getSku() {
        return fields.optString("productId");
    }
}
