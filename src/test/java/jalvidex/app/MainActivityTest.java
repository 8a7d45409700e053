/*
 * Checks MainActivity's own screens and hooks after the default registered login. It covers the
 * loading screen and the setup done on start, the back key, the jsiX settings and event calls, the
 * page's file chooser, and how pause, stop and destroy reach the WebViews and the billing
 * connection.
 */
package jalvidex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mockito.MockedStatic;

public class MainActivityTest extends AppHarness {
    /**
     * jsiX is the name under which the page's script reaches MainActivity.JsInterface.
     */
    private MainActivity.JsInterface js() {
        return (MainActivity.JsInterface) shadowOf(activity.webView).getJavascriptInterface("jsiX");
    }

    private boolean back() {
        // Returns whether the activity handled the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsOnTheLoadingScreenAndAFinishedPageShowsTheMainScreen() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingscreen).getVisibility());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("default"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.billingClient.isReady());
        // Shown first so the test can see onPageFinished dismiss it.
        activity.progressDialog.show();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://localhost:18080/top");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingscreen).getVisibility());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void backGoesBackInTheHistoryAndReloadsAPaymentPage() {
        start();
        WebView web = activity.webView;
        shadowOf(web).pushEntryToHistory("http://localhost:18080/top");
        shadowOf(web).pushEntryToHistory("http://localhost:18080/shop");
        // With history behind it, back calls goBack once.
        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // On a pay page with crid, back reloads the current URL instead of going back, so the
        // goBack count stays 1.
        shadowOf(web).pushEntryToHistory("http://localhost:18080/pay?crid=5");
        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("http://localhost:18080/pay?crid=5", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backGivesARegisteredUserTheDialogToCloseOrOpenTheLibrary() {
        start();
        // With no history, back shows the log_act_msg dialog.
        back();
        assertEquals(activity.getString(R.string.log_act_msg), alert());
        press(android.R.id.button2);
        // The negative button loads the work page with the install's uuid and the session s1.
        assertEquals("http://localhost:18080/work?m=ap&uuid=" + activity.uuidProvider.getUuid() + "&ssid=s1",
                shadowOf(activity.webView).getLastLoadedUrl());
        back();
        press(android.R.id.button1);
        // The positive button stores userrecognition as true and then finishes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("userrecognition", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTakesANewUserToTheRegistrationStartAndThereGivesTheDialog() {
        reply("/login", NEW_USER);
        start();
        // For a new user, this moves to registerScreen; back from there returns to regProfScreen,
        // and back again shows the dialog.
        activity.findViewById(R.id.btncompleteemailreg).performClick();
        back();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regProfScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registerScreen).getVisibility());
        back();
        assertEquals(activity.getString(R.string.log_act_msg), alert());
        press(android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsSettingsAreOnByDefaultAndKeepWhatIsSet() {
        start();
        MainActivity.JsInterface js = js();
        // Each value is 0 or 1, so the bitwise and is 1 only if all three default to on.
        assertEquals(1, js.getSound() & js.getLight() & js.getVibe());
        js.setSound(0);
        js.setVibe(0);
        assertEquals(0, js.getSound());
        assertEquals(1, js.getLight());
        assertEquals(0, js.getVibe());
        js.setLight(0);
        // Each setting is stored on its own; changing one leaves the others as set.
        js.setSound(1);
        assertEquals(0, js.getLight());
        assertEquals(1, js.getSound());
    }

    @Test
    public void trackEventLogsItsLabelWithRevenueInYen() {
        start();
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            js().trackEvent("first_play", 500);
        }
        Map<String, Object> values = new HashMap<>();
        // trackEvent passes its value as the revenue unchanged (Integer 500, unlike a purchase's
        // float) with JPY as the currency.
        values.put("af_revenue", 500);
        values.put("af_currency", "JPY");
        verify(appsFlyer).logEvent(activity, "first_play", values);
    }

    @Test
    public void aFileInputPicksAnImageAndHandsTheResultOrACancelToThePage() {
        start();
        WebView web = activity.webView;
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // True means the app takes the callback and will answer it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri[] images = {Uri.parse("content://media/external/images/media/1")};
        Intent result = new Intent().setData(images[0]);
        // Robolectric has no WebView provider to parse the picker's result: the test gives its answer.
        try (MockedStatic<FileChooserParams> params = mockStatic(FileChooserParams.class)) {
            params.when(() -> FileChooserParams.parseResult(Activity.RESULT_OK, result)).thenReturn(images);
            // receiveResult runs onActivityResult, which parses the result and hands the Uri array
            // to the callback.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        }
        assertArrayEquals(images, received.get(0));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback, with null.
        assertNull(received.get(1));
    }

    @Test
    public void lifecycleReachesTheWebViewsAndTheBillingConnection() {
        start();
        WebView web = activity.webView;
        // The test sets backgroundWebView itself, so destroy has a second view to reach.
        WebView background = activity.backgroundWebView = activity.findViewById(R.id.backgroundWebView);
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop();
        // Stopping ends the billing connection, so isReady turns false.
        assertFalse(activity.billingClient.isReady());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(background).wasDestroyCalled());
        // After destroying it, destroy also clears the webView field.
        assertNull(activity.webView);
    }
}
