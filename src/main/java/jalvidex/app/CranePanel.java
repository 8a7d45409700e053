/*
 * Opens a second screen whose one WebView, with JavaScript and DOM storage on, loads the booth's
 * play URL built from the intent extras MainActivity put in.
 */
package jalvidex.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays one booth: shows the play page (urlplay) that MainActivity opened it for, with the booth,
 * the session and the user type from its extras. Back closes it.
 */
public class CranePanel extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crane_panel);
        WebView webView = findViewById(R.id.craneWebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps links loading inside this WebView rather than in another
        // app.
        webView.setWebViewClient(new WebViewClient());
        Intent intent = getIntent();
        webView.loadUrl(intent.getStringExtra("urlplay") + "?m=ap&boothid=" + intent.getStringExtra("boothid")
                + "&ssid=" + intent.getStringExtra("ssid") + "&usertype=" + intent.getStringExtra("usertype"));
    }
}
