// Stands in for Google Play billing, which cannot be had here: a plain replacement of the members the app calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
