/*
 * Calls the main WebView client's shouldOverrideUrlLoading directly and checks where each kind of
 * link goes. Links to the app's own site get the app parameters once and reload in place, other
 * web sites open a custom tab in com.android.chrome, mailto starts a send, and play_ paths on the
 * server open CranePanel.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LinkRoutingTest extends AppHarness {
    private boolean follow(String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ownSiteLinksGetTheAppParametersOnce() {
        start();
        String uuid = activity.uuidProvider.getUuid();
        // The URL already has a query, so the parameters join with &:
        // ...?item=3&m=ap&l=en&afid=<appsFlyerUid>&uuid=<uuid>.
        String url = "https://www.clawgame.example/shop?item=3";
        String expected = url + "&m=ap&l=en&afid=" + activity.appsFlyerUid + "&uuid=" + uuid;
        assertTrue(follow(url));
        assertEquals(expected, shadowOf(activity.webView).getLastLoadedUrl());
        // A blank load first, so a second load by the client would show as a new last URL.
        activity.webView.loadUrl("about:blank");
        // A URL that already carries the parameters returns false and is not loaded again, so the
        // parameters are never added twice.
        assertFalse(follow(expected));
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void externalSitesOpenAChromeCustomTab() {
        start();
        assertTrue(follow("https://twitter.com/clawgame"));
        Intent intent = started();
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals(Uri.parse("https://twitter.com/clawgame"), intent.getData());
    }

    @Test
    public void mailLinksStartSendTo() {
        start();
        assertTrue(follow("mailto:support@clawgame.example"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
    }

    @Test
    public void playLinksOpenCranePanelWhichShowsTheBoothsPlayPage() {
        start();
        // urlplay is the link without its query. boothid comes from the query, and ssid and
        // usertype come from the default login's session.
        assertTrue(follow("http://localhost:18080/play_park?boothid=7"));
        Intent intent = started();
        assertEquals(CranePanel.class.getName(), intent.getComponent().getClassName());
        assertEquals("s1", intent.getStringExtra("ssid"));
        assertEquals("7", intent.getStringExtra("boothid"));
        assertEquals("1", intent.getStringExtra("usertype"));
        assertEquals("http://localhost:18080/play_park", intent.getStringExtra("urlplay"));
        assertTrue(follow("http://localhost:18080/play_quest?boothid=8"));
        assertEquals("http://localhost:18080/play_quest", started().getStringExtra("urlplay"));

        // The first intent is reused to start CranePanel and check the URL it builds from the
        // extras.
        CranePanel panel = Robolectric.buildActivity(CranePanel.class, intent).setup().get();
        WebView page = panel.findViewById(R.id.craneWebView);
        assertEquals("http://localhost:18080/play_park?m=ap&boothid=7&ssid=s1&usertype=1",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
