package com.albetec.SuperWash.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albetec.SuperWash.R;

/**
 * Shows the terms and privacy page in a WebView. Closing returns to whichever screen opened this
 * activity.
 */
public class TermsPrivacyActivity extends BaseActivity {

    //---------------
    // Instance Vars
    //---------------

    WebView webView;

    //--------------------
    // Overridden Methods
    //--------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call Super
        super.onCreate(savedInstanceState);

        // Set the Content View
        setContentView(R.layout.activity_terms_privacy);
        Log.i("", "Inside TermsPrivacyActivity onCreate...");

        // Get the Web View
        webView = (WebView)findViewById(R.id.webview_terms_privacy);

        // Set the Web View Settings
        WebSettings webSettings = webView.getSettings();
        // Script is switched off, so the loaded page has to render without JavaScript.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDisplayZoomControls(false);

        // Configure the Web View
        String termsPrivacyURL = "https://www.app-vendor.example/terms/app-terms-privacy.html";
        webView.loadUrl(termsPrivacyURL);
        // Setting a WebViewClient keeps any link the user follows inside this WebView instead of
        // handing it to a browser. The callback only logs each finished URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("INFO", "Finished Loading URL [" + url + "]");
            }
        });
    }

    //-------------------------------
    // Event Handling Support Methods
    //-------------------------------

    public void closeButtonPressed(View view) {
        // Play a Sound
        Log.i("INFO", "Pressed CLOSE!");
        // Back navigation finishes this activity.
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Show the previous activity
        onBackPressed();
    }
}
