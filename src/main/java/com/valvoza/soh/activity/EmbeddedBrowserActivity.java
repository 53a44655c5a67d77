package com.valvoza.soh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.helper.NavigationHelper;

/**
 * Shows the page in the "url" extra. With "isroot" the screen stands alone in place of the drawer
 * screen that opened it, so it carries the drawer and Back returns to the poll list.
 */
public class EmbeddedBrowserActivity extends AppCompatActivity {

    private WebView webView;
    private boolean isRoot = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRoot = getIntent().getBooleanExtra("isroot", false);
        if (isRoot) {
            setContentView(R.layout.activity_embedded_browser_with_nav);
            NavigationHelper.setupLeftNav(this, "");
        } else {
            setContentView(R.layout.activity_embedded_browser);
        }

        webView = (WebView) findViewById(R.id.webview);
        // Links open inside this screen rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (isRoot) {
            // The drawer finished the screen that opened this one, so Back goes to the polls as
            // the drawer's POLLS entry does.
            Intent intent = new Intent(this, PollListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            NavigationHelper.setLastSelected("POLLS");
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }
}
