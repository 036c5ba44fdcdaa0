/*
 * Screen that shows one asset file in a WebView, taking the asset path and title from its intent;
 * Up closes it.
 */
package com.torvibex.container;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torvibex.ActionBarActivity;

/**
 * Shows a page of the app's assets: extras "assets_path" (the asset) and "title".
 */
public class WebViewInfoActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("assets_path"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
