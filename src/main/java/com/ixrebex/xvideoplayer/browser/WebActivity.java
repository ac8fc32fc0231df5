/*
 * Shows the privacy policy page in a WebView, titled accordingly, with an up button that closes
 * the screen. The chrome client feeds load progress into the progress bar and the view client
 * hides the bar once the page finishes. The page loads with caching turned off, so each open
 * fetches it again.
 */
package com.ixrebex.xvideoplayer.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cdfsw.crdgd.R;

public class WebActivity extends AppCompatActivity {
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.progressBar2)
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Fills the annotated view fields; they stay null until this call, so it must come before
        // any use of them.
        ButterKnife.bind(this);

        setTitle(R.string.privacy_policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        };

        mWebView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        };

        mWebView.setWebChromeClient(webChromeClient);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String url = getString(R.string.privacy_policy_url);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, though only the home button does anything.
        return true;
    }
}
