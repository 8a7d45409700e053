/*
 * Drives MainActivity's purchase path through the page's jsiX bridge, with BillingClient's static
 * fields deciding the product list, the owned purchases and how the flow ends. Each test checks
 * what lands in consumelog, the /receipt body, alerts and toasts, and the page's refreshPoints
 * call. Every test starts with coin100 priced at 120000000 micros in JPY and a /receipt reply of
 * SUCCESS with payload 1.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;

import common.DbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppHarness {
    /**
     * Order id GPA.1 gives token token-GPA.1 and signature sig-GPA.1; the receipt test checks the
     * signature.
     */
    private static Purchase purchase(String orderId, int state) throws JSONException {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"jalvidex.app\",\"productId\":\"coin100\","
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + orderId + "\"}", "sig-" + orderId);
    }

    @Before
    public void store() throws JSONException {
        BillingClient.products.add(new SkuDetails(
                "{\"productId\":\"coin100\",\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}"));
        reply("/receipt", "{\"status\":\"SUCCESS\",\"payload\":\"1\"}");
    }

    /** Buys coin100 through the page's bridge; the flow ends with the purchase given. */
    private void buy(Purchase bought) {
        // An OK code with a purchase list makes the flow report that purchase to the activity.
        BillingClient.flowCode = BillingResponseCode.OK;
        BillingClient.flowPurchases = Arrays.asList(bought);
        charge("coin100");
    }

    /**
     * Calls chargeCoin directly, as the page's script would through jsiX.
     */
    private void charge(String item) {
        ((MainActivity.JsInterface) shadowOf(activity.webView).getJavascriptInterface("jsiX")).chargeCoin(item);
    }

    /** The order ids of the rows in consumelog. */
    private static List<String> orders(Context context) {
        SQLiteDatabase db = new DbHelper(context).getReadableDatabase();
        // Ordered by _id, so the list follows insert order.
        Cursor cursor = db.query("consumelog", new String[] {"orderid"}, null, null, null, null, "_id");
        List<String> orders = new ArrayList<>();
        while (cursor.moveToNext()) {
            orders.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return orders;
    }

    private void pointsRefresh() {
        // After a successful receipt the activity loads javascript:refreshPoints(); into the main
        // WebView. The wait ends when that is the last load.
        waitFor(() -> "javascript:refreshPoints();".equals(shadowOf(activity.webView).getLastLoadedUrl()));
    }

    @Test
    public void aBoughtItemIsConsumedAndItsReceiptSentThenItsRowDeleted() throws Exception {
        start();
        Purchase bought = purchase("GPA.1", PurchaseState.PURCHASED);
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        // getInstance is mocked only inside this block, so the purchase event must arrive before
        // the block closes; hence the wait at its end.
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            buy(bought);
            JSONObject receipt = new JSONObject(request("/receipt").getBody().readUtf8());
            assertEquals(activity.uuidProvider.getUuid(), receipt.getString("serial"));
            // itemdetail keeps only the price and currency of the product's details, not its
            // productId.
            assertEquals("{\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}", receipt.getString("itemdetail"));
            assertEquals(bought.getOriginalJson(), receipt.getString("itempurchase"));
            assertEquals("0", receipt.getString("googleappstatus"));
            assertEquals("1", receipt.getString("payload"));
            assertEquals("sig-GPA.1", receipt.getString("signature"));
            pointsRefresh();
            waitFor(() -> !mockingDetails(appsFlyer).getInvocations().isEmpty());
        }
        // A receipt answered with SUCCESS deletes the purchase's row.
        assertEquals(0, orders(activity).size());
        Map<String, Object> values = new HashMap<>();
        // 120000000 micros divided by 1000000 is 120, sent as the float 120.0f. An Integer or
        // Double would not equal it in the map.
        values.put("af_revenue", 120.0f);
        values.put("af_currency", "JPY");
        verify(appsFlyer).logEvent(any(), eq("af_purchase"), eq(values));
    }

    @Test
    public void aCancelledOrFailedFlowOrAnUnknownItemGivesItsMessage() {
        start();
        // flowCode starts as USER_CANCELED, so this first charge ends in a toast, not an alert.
        charge("coin100");
        assertEquals(activity.getString(R.string.ActCanceled), ShadowToast.getTextOfLatestToast());
        BillingClient.flowCode = BillingResponseCode.BILLING_UNAVAILABLE;
        charge("coin100");
        assertEquals(activity.getString(R.string.ActCmErr3), alert());
        press(android.R.id.button1);
        // Any other code is appended to ActCmErr2; code 6 gives ActCmErr2 followed by "6".
        BillingClient.flowCode = 6;
        charge("coin100");
        assertEquals(activity.getString(R.string.ActCmErr2) + "6", alert());
        press(android.R.id.button1);
        // coin999 is not among BillingClient.products, so the lookup finds nothing.
        charge("coin999");
        assertEquals(activity.getString(R.string.ActCmErr3) + ":1", alert());
        press(android.R.id.button1);
        // A failed query may hand on no list at all.
        BillingResult failed = mock(BillingResult.class);
        when(failed.getResponseCode()).thenReturn(6);
        // The spy keeps the real client except querySkuDetailsAsync, whose listener gets the
        // failed result and a null list. The activity must give the same message as for an unknown
        // item.
        activity.billingClient = spy(activity.billingClient);
        doAnswer(call -> {
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(failed, null);
            return null;
        }).when(activity.billingClient).querySkuDetailsAsync(any(), any());
        charge("coin100");
        assertEquals(activity.getString(R.string.ActCmErr3) + ":1", alert());
    }

    @Test
    public void aPendingPurchaseKeepsItsRowAndCompletesUnderTheSameOrderId() throws Exception {
        start();
        // A pending purchase alerts ActPending1 and keeps its row.
        buy(purchase("GPA.2", PurchaseState.PENDING));
        assertEquals(activity.getString(R.string.ActPending1), alert());
        press(android.R.id.button1);
        assertEquals(Arrays.asList("GPA.2"), orders(activity));
        // The same order id now purchased finds that row, alerts ActPending2, sends the receipt
        // and then deletes the row.
        buy(purchase("GPA.2", PurchaseState.PURCHASED));
        assertEquals(activity.getString(R.string.ActPending2), alert());
        assertEquals("1", new JSONObject(request("/receipt").getBody().readUtf8()).getString("payload"));
        pointsRefresh();
        assertEquals(0, orders(activity).size());
    }

    @Test
    public void aReceiptAnsweredWithAnotherStatusOrNotAtAllAlertsAndKeepsItsRow() throws Exception {
        reply("/receipt", "{\"status\":\"ERROR\"}");
        start();
        buy(purchase("GPA.3", PurchaseState.PURCHASED));
        // An ERROR status gives ActCmErr2 with no code appended, and the row stays for a later
        // attempt.
        assertEquals(activity.getString(R.string.ActCmErr2), alert());
        press(android.R.id.button1);
        assertEquals(Arrays.asList("GPA.3"), orders(activity));
        // With the reply removed the server drops the connection, giving ActCmErr5. Both unsent
        // rows remain, in insert order.
        reply("/receipt", null);
        buy(purchase("GPA.4", PurchaseState.PURCHASED));
        assertEquals(activity.getString(R.string.ActCmErr5), alert());
        assertEquals(Arrays.asList("GPA.3", "GPA.4"), orders(activity));
    }

    @Test
    public void onStartRowsOlderThanThreeDaysGoAndAnOwnedPurchaseIsSentAgain() throws Exception {
        // The rows are written before start into the same file the activity opens, since DbHelper
        // always uses consumelog.db.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int days : new int[] {4, 2}) {
            ContentValues row = new ContentValues();
            row.put("orderid", "pending" + days);
            row.put("productid", "coin100");
            row.put("rstate", 1);
            row.put("pstate", PurchaseState.PENDING);
            // 24L makes the product long; in int, days * 24 * 60 * 60 * 1000 would overflow past
            // about 24 days. Four days back is 345600000 ms.
            row.put("xtmills", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
            db.insert("consumelog", null, row);
        }
        db.close();
        // A purchase the store still lists as owned is sent again on start, this time answered
        // with payload 3.
        BillingClient.owned.add(purchase("GPA.5", PurchaseState.PURCHASED));
        reply("/receipt", "{\"status\":\"SUCCESS\",\"payload\":\"3\"}");
        // A new user's session loads no page, so refreshPoints stays the last load.
        reply("/login", NEW_USER);
        start();
        assertEquals("3", new JSONObject(request("/receipt").getBody().readUtf8()).getString("payload"));
        pointsRefresh();
        // Only the two-day-old row is left. The four-day row is past three days, and GPA.5's row
        // goes once its receipt succeeds.
        assertEquals(Arrays.asList("pending2"), orders(activity));
    }
}
