/*
 * Shows bundled HTML pages from the app's asset folder in one WebView under a toolbar with an up
 * button. It opens on the PP page. The three show methods each take a View, so a layout can wire
 * them as click handlers, and each swaps the page shown.
 */
package com.soldaro.openftpc;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.common_toolbar_help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webView);
        // Overlay scrollbars are drawn over the content. Each show method sets the same style
        // again before loading its page.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/PP.html");
    }


    public void showAbout(View view){
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/About.html");
    }

    public void showPP(View view){
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/PP.html");
    }

    public void showTC(View view){
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/TC.html");
    }
}
