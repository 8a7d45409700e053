/*
 * Runs the app's main screen: a full-screen WebView that shows the web front end, and the native
 * bridge it calls into for settings, analytics events, image picking and in-app coin purchases.
 * Purchases move through a local "consumelog" table as a small state machine. handlePurchases
 * inserts rows with rstate 0, updateSkuDetails adds price data and moves them to 1, and
 * consumePendingPurchases consumes them with the billing service and moves them to 2.
 * sendReceiptsToServer then posts each row to the server and deletes it once the server answers.
 * onStart opens a billing connection and onStop closes it, and every successful connection reruns
 * that pipeline, so rows left over from an interrupted run are picked up on the next start.
 */
package jalvidex.app;

import common.DbHelper;
import common.HttpClientProvider;
import common.UuidProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Rebuilt in every onStart and closed in onStop, so it is only usable between those two calls;
	 * check isReady() before querying.
	 */
	public BillingClient billingClient;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	public Handler handler = new Handler();

	private PurchasesUpdatedListener purchaseListener;
	Locale locale = Locale.getDefault();

	/**
	 * Session values put into CranePanel intents and page URLs; userType "0" selects a different
	 * back-key path in onKeyDown.
	 */
	public String ssid = "";
	public String boothId = "";
	public String userType = "";
	public String lastUrl = "";
	public String appsFlyerUid;

	public WebView backgroundWebView = null;
	public String[]	countryIds;
	public String[]	countryCodes;

	/**
	 * Compared in onKeyDown to tell whether the registration/profile screen is the one showing.
	 */
	public Integer currentScreenId = R.id.loadingscreen;
	public WebView webView = null;
	public String pendingText = null;
	String pendingOrderId = null;
	public ProgressDialog	progressDialog = null;
	/**
	 * Supplies the uuid added to page URLs, to the back-key query and to each receipt's "serial"
	 * field.
	 */
	public UuidProvider	uuidProvider = new UuidProvider(this);
	final MainActivity activity = this;

	/**
	 * Holds at most one open WebView file-chooser request until onActivityResult answers it.
	 */
	private ValueCallback		fileChooserCallback = null;
	private Integer				retryCount = 0;
	/**
	 * Static, so it outlives this instance; it keeps the bundle from the latest onCreate.
	 */
	private static Bundle 		savedState;

	/**
	 * Resumes leftover purchase work. It asks the billing service for owned in-app purchases,
	 * which records and processes them, and it prunes old log rows. If any rows remain afterwards,
	 * it restarts the detail, consume and send chain.
	 */
	private void consumeRestItems()
	{
		Date		dateWork = new Date();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);

		Log.i("cmlogs", "consumeRestItem started. date:" + Long.toString(dateWork.getTime()));

		// The purchase query is skipped when the client is not connected, but the local cleanup
		// below still runs.
		if (this.billingClient.isReady())
		{
			Log.i("cmlogs", "consumeRestItem BillingClient is ready.");
			this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse(BillingResult qpRes, List<Purchase> qpList){
					if(qpRes.getResponseCode() == BillingClient.BillingResponseCode.OK){
						Log.i("cmlogs", "consumeRestItem qpRes count:" + Integer.toString(qpList.size()));
						// Owned, unconsumed purchases go back into the log, and the detail lookup
						// starts for them straight away.
						if (!qpList.isEmpty()) {
							handlePurchases(qpList);
							updateSkuDetails();
						}
					}
				}
			});
		}

		DbHelper dbhelper = new DbHelper(this);
		// The delete below keeps only rows from the last three days: 1000*60*60*24*3 = 259,200,000
		// ms before now, compared against each row's xtmills insert time.
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		//古いレコードを削除(3日以上)
		db.delete("consumelog", "xtmills < ?", new String[]{Long.toString(dateWork.getTime() - (1000 * 60 * 60 * 24 * 3))});

		// This runs without waiting for the asynchronous purchase query above, so updateSkuDetails
		// can be started by both paths.
		Cursor cursor = db.query("consumelog", null, null, null, null, null, "_id");
		if (cursor.getCount() > 0)
		{
			//正常にレコードが取得できている場合
			updateSkuDetails();
		}
		cursor.close();
		db.close();
	}

	/**
	 * Opens the URL in a Custom Tab outside the WebView, as a new task with no history entry.
	 */
	public static void openChromeCustomTab(Context context, String urlString)
	{
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		// Pins the intent to the Chrome package, so no other browser is offered.
		customTabsIntent.intent.setPackage("com.android.chrome");
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		customTabsIntent.launchUrl(context, Uri.parse(urlString));
	}

	public static class JsInterface  {
		//Webコンテンツのjavascriptと連携するためのインターフェース
		MainActivity		activity;

		JsInterface(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Page script calls this to start a coin purchase; itemid must be a product id the billing
		 * service knows.
		 */
		@JavascriptInterface
		public void chargeCoin(String itemid) {
			activity.startPurchase(itemid);
			Log.i("maincharge", itemid);
		}

		/**
		 * Logs an analytics event named by the page, with revenue set to the given price and the
		 * currency fixed to JPY.
		 */
		@JavascriptInterface
		public void trackEvent(String label, int price) {
			Log.i("jsix", "trackevent:" + label + ", money:" + Integer.toString(price));
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put(AFInAppEventParameterName.REVENUE, price);
			eventValue.put(AFInAppEventParameterName.CURRENCY, "JPY");
			AppsFlyerLib.getInstance().logEvent(activity, label, eventValue);
		}

		/**
		 * The getters return preference flags as 1/0 ints for JavaScript and read true when the
		 * key was never stored.
		 */
		@JavascriptInterface
		public int	getSound() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean		valstate = sp.getBoolean(activity.getString(R.string.key_sound), true);
			return valstate ? 1 : 0;
		}

		@JavascriptInterface
		public int	getLight() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean		valstate = sp.getBoolean(activity.getString(R.string.key_light), true);
			return valstate ? 1 : 0;
		}

		/**
		 * The setters store any value above 0 as true (for example 2 gives true, 0 or -1 gives
		 * false) and use commit() to write synchronously.
		 */
		@JavascriptInterface
		public void setLight(int _tf)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			sp.edit().putBoolean(activity.getString(R.string.key_light), (_tf > 0)).commit();
		}

		@JavascriptInterface
		public void	setSound(int _tf)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			sp.edit().putBoolean(activity.getString(R.string.key_sound), (_tf > 0)).commit();
		}

		@JavascriptInterface
		public int	getVibe() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean		valstate = sp.getBoolean(activity.getString(R.string.key_vibe), true);
			return valstate ? 1 : 0;
		}

		@JavascriptInterface
		public void	setVibe(int _tf)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			sp.edit().putBoolean(activity.getString(R.string.key_vibe), (_tf > 0)).commit();
		}
	}

	/**
	 * Answers the WebView's file chooser with the system image picker. It returns true when the
	 * picker was launched and false when no app can handle it.
	 */
	private Boolean startFileChooser(ValueCallback _cb) {
		//WebビューからFileChooserイベントが来た場合
		if(fileChooserCallback != null) {
			// An earlier request that was never answered gets null first, so the WebView is not
			// left waiting on a callback this class no longer holds.
			fileChooserCallback.onReceiveValue(null);
			fileChooserCallback = null;
		}
		fileChooserCallback = _cb;
		// Request code 1 is what onActivityResult matches to route the picked image back to this
		// callback.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, 1);
		}catch (ActivityNotFoundException e) {
			// On failure the callback is dropped, and returning false tells the WebView that no
			// chooser was shown.
			fileChooserCallback = null;
			return false;
		}
		return true;
	}

	/**
	 * Writes new billing purchases into consumelog with rstate 0 and shows dialogs for pending or
	 * already known orders. Purchases from other package names are ignored. It does no network or
	 * billing calls itself; callers follow up with updateSkuDetails or consumeRestItems.
	 */
	private void handlePurchases(List<Purchase> purchases)
	{
		int		buycount = 0;
		// A null list is ignored, and nothing is opened.
		if(purchases == null)	return;

		DbHelper dbhelper = new DbHelper(activity);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		for (final Purchase purchase : purchases)
		{
			boolean		bAdd = false;
			Log.i("cmlogs", "purchase status:" + Integer.toString(purchase.getPurchaseState()));
			if((purchase.getPackageName().equalsIgnoreCase(activity.getPackageName()))){
				Log.i("cmlogs", "purchasesUpdated orderid:" + purchase.getOrderId() + ", pstate:" + Integer.toString(purchase.getPurchaseState()));
				// A purchased order is inserted only when its order id is not already in the log;
				// an existing id goes to the update branch below.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					//正常にレコードが取得できている場合
					Cursor cursor = db.query("consumelog", null, "orderid = ?", new String[]{purchase.getOrderId()}, null, null, "_id");
					if(cursor.getCount() > 0) {
						//既に同じ注文番号が存在したら
					}
					else {
						//まだ注文されていなければ
						bAdd = true;
					}

					cursor.close();
				}
				else {
					// Any state other than PURCHASED is always inserted as a new row, and PENDING
					// also shows the ActPending1 notice.
					if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
						// PENDING状態の場合
						new AlertDialog.Builder(activity).setMessage(getString(R.string.ActPending1)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
					bAdd = true;
				}

				if (bAdd)
				{
					//自前データベースに登録
					ArrayList<String> alskus = purchase.getSkus();

					Date		dateWork = new Date();
					ContentValues values = new ContentValues();
					values.put("orderid", purchase.getOrderId());
					// Only the first product id of the purchase is logged, and later price lookups
					// match rows on it.
					values.put("productid", alskus.get(0));
					values.put("itemdetail", "");
					values.put("itempurchase", purchase.getOriginalJson());
					values.put("ptoken", purchase.getPurchaseToken());
					values.put("signature", purchase.getSignature());
					values.put("rescode", 0);
					// rstate 0 marks a row whose product details are not fetched yet;
					// updateSkuDetails moves it to 1 or deletes it.
					values.put("rstate", 0);	//未送信の状態で登録
					values.put("pstate", purchase.getPurchaseState());
					values.put("xtmills", dateWork.getTime());
					db.insert("consumelog", null, values);
				}	// end of add db
				else // end of bAdd is false
				{
					//既に同じ注文番号で登録済みの場合、既に領収書を受け取っている場合
					ContentValues values = new ContentValues();
					// An order already in the log is reset to rstate 0 and PURCHASED, so it goes
					// through detail lookup, consumption and sending again.
					values.put("rstate", 0);
					values.put("pstate", Purchase.PurchaseState.PURCHASED);
					db.update("consumelog", values, "orderid = ?", new String[]{purchase.getOrderId()});
					new AlertDialog.Builder(activity).setMessage(getString(R.string.ActPending2)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				// Counts every purchase for this package, whether inserted or updated; the total
				// is only logged.
				buycount++;
			}
		}	// end of loop billings
		Log.i("cmlogs", "1st buycount:" + Integer.toString(buycount));
		db.close();
	}

	/**
	 * Consumes every logged purchase that has product details (rstate 1) and state PURCHASED. Each
	 * consume result moves its row to rstate 2 and triggers a receipt send. Pending rows stay at
	 * rstate 1 until a later handlePurchases marks them PURCHASED.
	 */
	public void consumePendingPurchases()
	{
		DbHelper	dbhelper = new DbHelper(activity);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		//未処理状態の領収書を読み込んで、領収書データを送信
		Cursor cursor = db.query("consumelog", null, "rstate = ? and pstate = ?", new String[]{"1", Integer.toString(Purchase.PurchaseState.PURCHASED)}, null, null, "_id");
		// The cursor is read in the loop below, while the consume callbacks open their own
		// database handles later.
		Log.i("cmlogs", "doPurchase.conlog[1].count:" + Integer.toString(cursor.getCount()));
		int colidx_ptoken = cursor.getColumnIndex("ptoken");

		if (cursor.getCount() > 0)
		{
			//未処理のトークンを取得
			//正常にレコードが取得できている場合
			while (cursor.moveToNext())
			{
				// Rows are identified by purchase token, and the callback uses the token it gets
				// back to find its row.
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(cursor.getString(colidx_ptoken)).build();

				// One consume request per row; each answer runs sendReceiptsToServer, so with
				// several rows the send runs once per answer.
				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener(){
					@Override
					public void onConsumeResponse(BillingResult consumeResult, String purchaseToken){
						int		rescode = consumeResult.getResponseCode();
						DbHelper dbhelper = new DbHelper(activity);
						SQLiteDatabase db = dbhelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						// The row moves to rstate 2 whatever the result code, and that code is
						// kept in rescode; sendReceiptsToServer later deletes rows whose rescode
						// is 8 once the server answers.
						values.put("rstate", 2);	//消費成功かもしれない状態にする
						values.put("rescode", rescode);
						db.update("consumelog", values, "ptoken = ?", new String[]{purchaseToken});

						db.close();
						sendReceiptsToServer();
					}
				});
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Fills in price data for rows at rstate 0 by querying the billing service for their product
	 * ids. On an OK answer it hands over to consumePendingPurchases; on any other answer the rows
	 * are left at 0 for a later retry.
	 */
	public void updateSkuDetails()
	{
		//領収書データの内容を更新
		DbHelper	dbhelper = new DbHelper(activity);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// No rows at rstate 0 means no query at all and no follow-up consume step.
		Cursor cursor = db.query("consumelog", null, "rstate = ?", new String[]{"0"}, null, null, "_id");
		int colidx;
		if (cursor.getCount() > 0)
		{
			//未処理のトークンを取得
			Log.i("cmlogs", "count:" + Integer.toString(cursor.getCount()));
			// Duplicate product ids are sent as they are, one per row.
			List skuList = new ArrayList<> ();
			colidx = cursor.getColumnIndex("productid");
			while (cursor.moveToNext())
			{
				skuList.add(cursor.getString(colidx));
			}
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			billingClient.querySkuDetailsAsync(params.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult,
									  List<SkuDetails> skuDetailsList) {
							// Process the result.
							DbHelper		dbhelper = new DbHelper(activity);
							ContentValues values=null;
							SQLiteDatabase db = dbhelper.getWritableDatabase();
							// Only an OK answer changes the table; a failed lookup closes the
							// database and leaves everything as it was.
							if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								for (SkuDetails skuDetails : skuDetailsList) {
									values = new ContentValues();
									values.put("itemdetail", skuDetails.getOriginalJson());
									values.put("pricemicro", skuDetails.getPriceAmountMicros());
									values.put("currency", skuDetails.getPriceCurrencyCode());

									// Each detail result updates all rows with that product id,
									// moving them to rstate 1; rows still at 0 after the loop are
									// then deleted as unknown products.
									values.put("rstate", 1);
									db.update("consumelog", values, "productid = ?", new String[]{skuDetails.getSku()});
								}
								//商品情報が正常に取得できなかったデータは削除
								db.delete("consumelog", "rstate = ?", new String[]{"0"});
								db.close();
								// Runs even when the detail list matched no rows, so rows already
								// at rstate 1 are still consumed.
								consumePendingPurchases();
							}
							else
							{
								db.close();
							}
						}
					});
		}

		cursor.close();
		db.close();
	}

	/**
	 * Only request code 1 is handled; other codes fall through after the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
			case 1: //requestCodeでONSHOWFILECHOOSEのコールバックかを区別
				if (fileChooserCallback != null) {
					if(resultCode == RESULT_OK){
						if(intent != null) {
							// A successful pick is turned into the URI array the WebView expects;
							// a cancel or missing intent returns null, which also ends the chooser
							// request.
							fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
						} else {
							fileChooserCallback.onReceiveValue(null);
						}
					}else {
						fileChooserCallback.onReceiveValue(null);
					}
					fileChooserCallback = null;
				}
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the screen: notification channel, progress spinner, billing listener and WebView
	 * setup. After that it reads the attribution id, asks for notification permission and hides
	 * the system bars. Billing itself is connected in onStart, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_1);
		// Content is drawn behind the system bars; the bars are hidden at the end of this method.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		// A high-importance notification channel with badge, vibration and public lock-screen
		// display; creating a channel with an existing id does not make a second channel.
		String uChannelId = getString(R.string.default_notification_channel_id);
		String uChannelName = getString(R.string.default_notification_channel_name);
		NotificationManager Manager = getSystemService(NotificationManager.class);

		//チャンネルを作成
		NotificationChannel uChannelAdd = new NotificationChannel(uChannelId, uChannelName, NotificationManager.IMPORTANCE_HIGH);
		uChannelAdd.setDescription(uChannelName);
		uChannelAdd.setShowBadge(true);
		uChannelAdd.enableVibration(true);
		uChannelAdd.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		Manager.createNotificationChannel(uChannelAdd);

		// A shared spinner that is hidden when a page finishes or a receipt answer arrives, and
		// cancelled when a purchase result arrives.
		this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCanceledOnTouchOutside(false);

		//ここでナントカリスナーを作成し、購入イベントと紐付ける
		purchaseListener = new PurchasesUpdatedListener() {
			// Receives the result of every billing flow started from startPurchase. A success
			// records the purchases and then reruns the resume pipeline to fetch details, consume
			// and send. Other results only inform the user.
			@Override
			public void onPurchasesUpdated(BillingResult br, List<Purchase> purchases) {
				int rescode = br.getResponseCode();

				progressDialog.cancel();

				// OK with a null list is handled like a user cancel in the branch below and only
				// shows a toast.
				if (rescode == BillingClient.BillingResponseCode.OK && purchases != null) {
					// ユーザが購入を承諾し、リソースが提供された時
					handlePurchases(purchases);

					consumeRestItems();
				}
				else if ((rescode == BillingClient.BillingResponseCode.OK && purchases == null)
						|| (rescode == BillingClient.BillingResponseCode.USER_CANCELED))
				{
					// USER_CANCELED
					Toast.makeText(activity, activity.getText(R.string.ActCanceled), Toast.LENGTH_SHORT).show();
				}
				else if (rescode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ActCmErr3)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				else
				{
					// The error dialog adds the raw billing response code to the message, for
					// example ActCmErr2 text followed by "6" for a general error.
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ActCmErr2) + Integer.toString(rescode)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		};

		WebView.setWebContentsDebuggingEnabled(true);
		this.webView = findViewById(R.id.vwElement1);
		WebSettings settings = this.webView.getSettings();
		settings.setBuiltInZoomControls(false);
		// JavaScript and DOM storage are needed by the web front end and by the "jsiX" bridge
		// registered below.
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true); //Local Storageを使う
		settings.setMediaPlaybackRequiresUserGesture(false); //自動的なアクセス等も許す場合


		// A scale of 1 together with overview mode and a wide viewport makes the page start zoomed
		// out to fit its width.
		this.webView.setInitialScale(1);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setNetworkAvailable(true);
		// Progress and permission callbacks do nothing extra here; only file chooser requests are
		// forwarded to startFileChooser.
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
			{
				Log.i("mact", "onShowFileChooser");
				return startFileChooser(filePathCallback);
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
			}
		});

		// Routes every link: mail links, external hosts, the app's own pages that need query
		// parameters, and play URLs that open the native CranePanel. Returning true means this
		// code handled the load itself.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Boolean bContinue=false;
				// mailto links are handed to a mail app instead of loading in the WebView.
				if(url.substring(0, 7).equals("mailto:"))
				{
					Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(it);
					return true;
				}
				else {
					// Links to a fixed list of external hosts open in a Chrome Custom Tab instead
					// of the WebView.
					if (url.matches("https://www.paydesign.jp/.*") || url.matches("https://twitter.com/.*") ||
							url.matches("https://line.me/.*") || url.matches("https://www.facebook.com/.*")) {
						openChromeCustomTab(activity, url);
						return true;
					}
					else {
						// 自サイトへのリンクにはアプリ用のパラメータを付加する
						if ((url.matches("https://.*clawgame.example/.*") || url.matches("clawgame://.*")) && !url.matches(".*m=ap.*"))
						{
							if(url.matches(".*\\?.*"))
								url = url + "&m=ap&l=" + locale.getLanguage() + "&afid=" + appsFlyerUid;
							else
								url = url + "?m=ap&l=" + locale.getLanguage() + "&afid=" + appsFlyerUid;

							bContinue = true;
						}
						Log.i("urlrepl", url);
						// Every link left over here, own site or not, gets the device uuid once,
						// with the same '?' or '&' choice.
						if (!url.matches(".*uuid=.*")) {
							if(url.matches(".*\\?.*"))
								url = url + "&uuid=" + uuidProvider.getUuid();
							else
								url = url + "?uuid=" + uuidProvider.getUuid();

							bContinue = true;
						}
						// The play URL resource is used as a regex prefix, so its characters are
						// read as a pattern. A match opens CranePanel with the booth id taken from
						// the link's query.
						if (url.matches(getString(R.string.url_play_park) + ".*")) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent();
							intent.putExtra("ssid", ssid);
							intent.putExtra("boothid", uri.getQueryParameter("boothid"));
							intent.putExtra("usertype", userType);
							intent.putExtra("urlplay", getString(R.string.url_play_park));
							intent.setClass(getBaseContext(), CranePanel.class);
							startActivity(intent);
							return true;
						}
						else if (url.matches(getString(R.string.url_play_quest) + ".*")) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent();
							intent.putExtra("ssid", ssid);
							intent.putExtra("boothid", uri.getQueryParameter("boothid"));
							intent.putExtra("usertype", userType);
							intent.putExtra("urlplay", getString(R.string.url_play_quest));
							intent.setClass(getBaseContext(), CranePanel.class);
							startActivity(intent);
							return true;
						}
						else if (bContinue) {
							// A URL that was rewritten above is loaded again with its new
							// parameters, and the original navigation is cancelled.
							view.loadUrl(url);
							return true;
						} else {
							return super.shouldOverrideUrlLoading(view, url);
						}
					}
				}
			}

			// Every finished page load shows the main screen and hides the spinner, including
			// loads after the first.
			@Override
			public void onPageFinished(WebView view, String url) {
				new PageSwitcher(activity).showPage(R.id.mainScreen);
				progressDialog.hide();
			}
		});

		// Page script reaches JsInterface under the global name "jsiX".
		this.webView.addJavascriptInterface(new JsInterface(MainActivity.this), "jsiX");
		WebView.setWebContentsDebuggingEnabled(true);

		CookieManager cm = CookieManager.getInstance();
		// Third-party cookies are accepted only for this WebView.
		cm.setAcceptThirdPartyCookies(this.webView, true);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Stores the bundle in the static savedState, replacing the previous one.
		MainActivity.savedState = savedInstanceState;
		RegistrationHelper registrationHelper = new RegistrationHelper(this);
		registrationHelper.setupListeners();
		// The attribution id is read once here and then added as afid to own-site links in
		// shouldOverrideUrlLoading.
		appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(this);

		// From API 33 on, notifications need a runtime permission; request code 101 is not handled
		// in this class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
			}
		}
		// System bars are hidden and come back only briefly on a swipe; the same is applied for
		// backgroundWebView.
		WindowInsetsControllerCompat		insetsController = new WindowInsetsControllerCompat(getWindow(), webView);
		insetsController.hide(WindowInsetsCompat.Type.systemBars());
		insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		insetsController = new WindowInsetsControllerCompat(getWindow(), backgroundWebView);
		insetsController.hide(WindowInsetsCompat.Type.systemBars());
		insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	/**
	 * Each WebView's clients are detached before destroy, so no callbacks reach this activity
	 * after it is gone.
	 */
	@Override
	protected void onDestroy() {
		if (this.webView != null) {
			this.webView.setWebChromeClient(null);
			this.webView.setWebViewClient(null);
			unregisterForContextMenu(this.webView);

			this.webView.destroy();
			this.webView = null;
		}
		if (this.backgroundWebView != null) {
			this.backgroundWebView.setWebChromeClient(null);
			this.backgroundWebView.setWebViewClient(null);
			unregisterForContextMenu(this.backgroundWebView);
			this.backgroundWebView.destroy();
			this.backgroundWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Back key handling. In the WebView it goes back, except on index pages and payment pages.
	 * Otherwise it offers a login prompt or the registration screen, depending on userType and the
	 * current screen. Every path except WebView navigation returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			//ブラウザ表示の場合

			if(this.webView.canGoBack() && !this.webView.getUrl().matches(".*index.*"))
			{
				// A payment page with crid in its URL is reloaded instead of left.
				if(this.webView.getUrl().matches(".*pay.*crid.*"))
					this.webView.loadUrl(this.webView.getUrl());
				else
					this.webView.goBack();

				return true;
			}
			else
			{
				// For a user whose type is not "0", the prompt's positive button stores
				// userrecognition=true and closes the activity; the negative button loads the work
				// URL with m, uuid and ssid.
				if(!userType.equalsIgnoreCase("0"))
				{
					//登録ユーザー
					String query = "?m=ap" + "&uuid=" + uuidProvider.getUuid() + "&ssid=" + this.ssid;

					new AlertDialog.Builder(this).setMessage(R.string.log_act_msg).setPositiveButton(R.string.btn_label_login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("userrecognition", true);
							editor.apply();
							finish();
						}
					}).setNegativeButton(R.string.library_name, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							webView.loadUrl(getString(R.string.url_work) + query);
						}
					}).show();

					// The same dialog is shown for the registration screen, except that its
					// negative button only closes the dialog.
					return false;
				}
				else if(this.currentScreenId == R.id.regProfScreen)
				{
					//ログイン画面からの場合
					new AlertDialog.Builder(this).setMessage(R.string.log_act_msg).setPositiveButton(R.string.btn_label_login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("userrecognition", true);
							editor.apply();
							finish();
						}
					}).setNegativeButton(R.string.library_name, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

					return false;
				}
				else {
					// From any other screen the back key switches to the registration/profile
					// screen.
					new PageSwitcher(activity).showPage(R.id.regProfScreen);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * pauseTimers pauses JavaScript timers for every WebView in the process, not just this one;
	 * onResume restarts them.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (this.webView != null) {
			this.webView.onPause();
			this.webView.pauseTimers();
			this.webView.stopLoading();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		if (this.webView != null) {
			this.webView.onResume();
			this.webView.resumeTimers();
		}

		// After the WebView is resumed, ResumeHelper runs its own resume work on every return to
		// the foreground.
		ResumeHelper resumeHelper = new ResumeHelper(this);
		resumeHelper.handleResume();
	}

	/**
	 * A new billing client is built on every start with this activity's purchase listener; pending
	 * purchases must be enabled, and they reach handlePurchases as PENDING rows.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		billingClient =
				BillingClient.newBuilder(this)
						.setListener(purchaseListener)
						.enablePendingPurchases()
						.build();

		billingClient.startConnection(new BillingClientStateListener(){
			@Override
			public void onBillingSetupFinished(BillingResult billingResult){
				// Only a successful connection reruns the pending-work pipeline; a disconnect does
				// nothing and no reconnect is tried here.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
					consumeRestItems();
				}
			}
			@Override
			public void onBillingServiceDisconnected(){
			}
		});
	}

	/**
	 * Closes the connection built in onStart; the next onStart makes a fresh client.
	 */
	@Override
	protected void onStop() {
		billingClient.endConnection();
		super.onStop();
	}

	/**
	 * Posts each consumed row (rstate 2) to the receipt server as JSON. Each answer names a row by
	 * its _id, sent as payload, and that row is then deleted. The method also refreshes the page's
	 * points and logs a purchase event when the status is SUCCESS.
	 */
	public void sendReceiptsToServer()
	{
		DbHelper	dbhelper = new DbHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Only rows that have been through consumption are sent; rows at rstate 0 or 1 wait for
		// the earlier steps.
		Cursor cursor = db.query("consumelog", null, "rstate = ?", new String[]{"2"}, null, null, "_id");
		if (cursor.getCount() > 0)
		{
			int idx_id;
			int idx_itemdetail;
			int idx_itempurchase;
			int idx_rescode;
			int idx_price;
			int idx_currency;
			int idx_signature;

			//consumelog データベースから情報を取得してJSONデータを作成
			while (cursor.moveToNext())
			{
				idx_id = cursor.getColumnIndex("_id");
				idx_itemdetail = cursor.getColumnIndex("itemdetail");
				idx_itempurchase = cursor.getColumnIndex("itempurchase");
				idx_rescode = cursor.getColumnIndex("rescode");
				idx_price = cursor.getColumnIndex("pricemicro");
				idx_currency = cursor.getColumnIndex("currency");
				idx_signature = cursor.getColumnIndex("signature");

				// itemdetail is rebuilt from the stored price fields, for example
				// {"price_amount_micros":120000000,"price_currency_code":"JPY"}, and is sent as a
				// string field, not a nested object.
				String		itemdetail = "{\"price_amount_micros\":"+Long.toString(cursor.getLong(idx_price)) + ",\"price_currency_code\":\"" + cursor.getString(idx_currency) + "\"}";
				JSONObject jobj = new JSONObject();
				try
				{
					jobj.put("serial", uuidProvider.getUuid());
					jobj.put("itemdetail", itemdetail);
					jobj.put("itempurchase", cursor.getString(idx_itempurchase));
					jobj.put("googleappstatus", cursor.getString(idx_rescode));
					// payload is the row's _id, which the server sends back so the answer can be
					// matched to its row.
					jobj.put("payload", cursor.getString(idx_id));
					jobj.put("signature", cursor.getString(idx_signature));
				} catch (JSONException e)
				{
				}

				OkHttpClient client = HttpClientProvider.getClient();
				MediaType JSON = MediaType.get("application/json; charset=utf-8");
				Request rs = new Request.Builder()
						.url(getString(R.string.server_url_c2))
						.post(RequestBody.create(JSON, jobj.toString()))
						.build();
				Call call = client.newCall(rs);
				// Each request runs asynchronously on OkHttp's threads, and the cursor loop goes
				// on without waiting for answers.
				call.enqueue(new Callback()
				{
					@Override
					public void onFailure(Call call, IOException e) {
						// エラー処理
						// 画面の表示を変更する場合、runOnUiThreadの処理を書く必要がある
						activity.runOnUiThread(new Runnable() {
									   // A network failure keeps the row at rstate 2, so it is
									   // sent again on a later run; any UI work must go through
									   // runOnUiThread.
									   @Override
									   public void run() {
										   progressDialog.hide();
										   new AlertDialog.Builder(activity)
												   .setMessage(activity.getString(R.string.ActCmErr5))
												   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
													   @Override
													   public void onClick(DialogInterface dialog, int which) {
													   }
												   })
												   .show();
									   }
								   }
						);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Runs on a background thread, so database work happens here and UI work
						// is posted to the main thread.
						String rb = response.body().string();
						// JSONパース処理
						float		price = 0.00f;
						String		currency = "JPY";
						String		status = null;
						String		payload = null;
						JSONObject rjob = null;

						try
						{
							// A missing status or payload leaves that value null: no payload means
							// no row is deleted, and no status means no dialog or event.
							rjob = new JSONObject(rb);
							status = rjob.getString("status");
							payload = rjob.getString("payload");
						}
						catch (JSONException e)
						{
							//レスポンスが壊れた場合
						}
						DbHelper dbhelper = new DbHelper(activity);
						SQLiteDatabase db = dbhelper.getWritableDatabase();
						Cursor cursor;

						if(payload != null){
							cursor = db.query("consumelog", null, "_id = ?", new String[]{payload}, null, null, "_id");
							if (cursor.moveToNext())
							{
								int idx_resprice = cursor.getColumnIndex("pricemicro");
								int idx_rescurrency = cursor.getColumnIndex("currency");

								// Micros are turned into currency units before the row is deleted:
								// 120000000 / 1000000 = 120.0.
								price = cursor.getFloat(idx_resprice) / 1000000.0f;
								currency = cursor.getString(idx_rescurrency);
							}

							cursor.close();
							//サーバーから応答があったデータ(または不正な商品データ)は削除
							db.delete("consumelog", "_id = ? or rescode = 8", new String[]{payload});

							// Deletes the answered row and also every row whose consume result
							// code was 8, then asks the page to run its refreshPoints() script.
							Log.i("cmlogs", "delete _id:" + payload);
							activity.runOnUiThread(new Runnable()
							{
								   @Override
								   public void run()
								   {
									   webView.loadUrl("javascript:refreshPoints();");
								   }
							   }
							);
						}

						Log.i("mainbillres", "end of send result.");
						// An empty table after the answer resets retryCount to 0.
						cursor = db.query("consumelog", null, null, null, null, null, "_id");
						if (cursor.getCount() > 0) {
							Log.i("cmlogs", "retry.dbcount:" + Integer.toString(cursor.getCount()));
						}
						else
						{
							//処理待ちのデータが存在しないとき(正常な状態)、リトライカウンタを0にリセット
							retryCount = 0;
						}

						cursor.close();
						db.close();
						// 画面の表示を変更する場合、runOnUiThreadの処理を書く必要がある
						if (status != null) {
							// Copies are final so the UI runnable can use them.
							String		valStatus = status;
							final float valPrice = price;
							final String valCurrency = currency;

							//applicationServer からの応答が帰ってきている場合
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressDialog.hide();

									// Only status "SUCCESS" (case ignored) logs a purchase event
									// with the row's price and currency; any other status shows
									// ActCmErr2.
									if (valStatus.equalsIgnoreCase("SUCCESS"))
									{
										//応答がOKの場合
										//確定した会計について報告
										Map<String, Object> eventValue = new HashMap<String, Object>();
										eventValue.put(AFInAppEventParameterName.REVENUE, valPrice);
										eventValue.put(AFInAppEventParameterName.CURRENCY, valCurrency);
										AppsFlyerLib.getInstance().logEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
									}
									else
									{
										new AlertDialog.Builder(activity)
												.setMessage(activity.getString(R.string.ActCmErr2))
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										   @Override
										   public void onClick(DialogInterface dialog, int which) {
										   }
									   })
									   .show();
									}
									pendingOrderId = null;
								}
							});
						}
					}
				});
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Starts the billing flow for one product id sent from page script. It looks up the product's
	 * details first, because the flow needs them; the result arrives later in purchaseListener.
	 */
	public void startPurchase(String _productId)
	{
		List skuList = new ArrayList<> ();
		skuList.add(_productId);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		if(billingClient.isReady())
		{
			Log.d("cmlogs", "querySku started.");
			billingClient.querySkuDetailsAsync(params.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult,
									  List<SkuDetails> skuDetailsList) {
							Log.i("cmlogs", "querySku receipt response. code:" + Integer.toString(billingResult.getResponseCode()) + ", size:" + Integer.toString(skuDetailsList == null ? 0 : skuDetailsList.size()));
							// The first detail record is used; an OK answer with an empty list
							// shows ActCmErr3 with ":1" added.
							if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && skuDetailsList.size() > 0) {
								BillingFlowParams flowParams = BillingFlowParams.newBuilder()
										.setSkuDetails(skuDetailsList.get(0))
										.build();
								billingClient.launchBillingFlow(activity, flowParams);
							} else {
								// The dialog is posted to the main-thread handler because detail
								// answers do not arrive on the UI thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(activity).setMessage(getString(R.string.ActCmErr3) + ":1").setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												return;
											}
										}).show();
									}
								});
							}
						}
					});
		}
		else
		{
			// A client that is not connected yet gets ActCmErr3 without ":1", so the two cases can
			// be told apart.
			new AlertDialog.Builder(this).setMessage(getString(R.string.ActCmErr3)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).show();
		}
	}
}
