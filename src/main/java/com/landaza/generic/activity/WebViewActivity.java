/*
 * Configures a WebView from the launching intent's extras: title, optional back and forward bar, a
 * logged opening event, then the URL with the token as the first load. The WebViewClient keeps the
 * deep-link URL only until the first page finishes, then loads it once. Back presses walk the
 * WebView history before closing the screen.
 */
package com.landaza.generic.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landaza.generic.R;
import com.landaza.generic.manager.EventLogManager;

/**
 * Shows a web page of the works council. It loads the URL with the token (which signs the user
 * in), then, for a deep link, the page the user asked for.
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    private String mDeepLinkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getIntent().getStringExtra("OpenWebViewTitleIntent"));
        mDeepLinkUrl = getIntent().getStringExtra("DeepLinkExtraUrl");

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The field is cleared before loading, so the deep link's own onPageFinished, and
                // any later page, does not load it again; without this the view would reload the
                // deep link in a loop.
                if (mDeepLinkUrl != null) {
                    String deepLinkUrl = mDeepLinkUrl;
                    mDeepLinkUrl = null;
                    view.loadUrl(deepLinkUrl);
                }
            }
        });

        // The bar stays hidden unless the extra is true; its buttons do nothing when there is no
        // history in that direction.
        if (getIntent().getBooleanExtra("OpenWebViewWithNextAndPreviousIntent", false)) {
            findViewById(R.id.web_navigation).setVisibility(View.VISIBLE);
            findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            });
            findViewById(R.id.web_forward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                }
            });
        }

        // The event is logged with the raw URL, not the one carrying the token.
        EventLogManager.INSTANCE.logWebViewOpening(getIntent().getStringExtra("OpenWebiewWithComingFromIntent"),
                getIntent().getStringExtra("OpenWebViewUrlRawIntent"));
        // Loaded last, after the client is set, so the first onPageFinished already sees
        // mDeepLinkUrl.
        mWebView.loadUrl(getIntent().getStringExtra("OpenWebViewUrlWithTokenIntent"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and closes the activity only once the first
        // page is reached.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
