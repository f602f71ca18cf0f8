/*
 * Shows one web page taken from the intent's data URI in a WebView that onCreate adds to the
 * layout's container. The toolbar's logo and title come from the "icon" and "title" intent extras,
 * and its progress bar stays visible while loading progress is below 100. When the URI is missing
 * or its scheme does not start with "http", the activity finishes instead of loading. onNewIntent
 * replaces the stored intent and loads again, and the resume, pause and destroy callbacks drive
 * the WebView's own lifecycle.
 */
package com.galveren.sloth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galveren.sloth.widget.ToolbarActivity;
import com.galveren.sloth.widget.ToolbarLayout;

/**
 * Internal web view activity for simple web navigation (load url from Intent's Data property).
 */
public class WebViewActivity extends ToolbarActivity {
    private WebView webView;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100: the bar shows for every value below 100 and hides
                // at 100, and nothing happens when there is no toolbar.
                ToolbarLayout toolbar = getToolbar();
                if (toolbar != null) {
                    toolbar.setProgressBarVisible(newProgress < 100);
                }
            }
        });
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // With a default WebViewClient, links open inside this WebView and do not leave for
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        container = findViewById(R.id.container);
        container.addView(webView);

        loadUrlFromIntent(webView, getIntent());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected ToolbarConfig getToolbarConfig() {
        return new ToolbarConfig(this) {
            @Override
            public int getLogoResId() {
                // -1 marks a missing "icon" extra, and the launcher icon is used instead.
                int result = getIntent().getIntExtra("icon", -1);
                return result == -1 ? R.mipmap.ic_launcher : result;
            }

            @Override
            public CharSequence getTitle() {
                CharSequence title = getIntent().getStringExtra("title");
                // A missing or empty "title" extra falls back to the default title.
                return TextUtils.isEmpty(title) ? super.getTitle() : title;
            }
        };
    }

    @Override
    protected MenuHandler getMenuHandler() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come before loading, because loadUrlFromIntent reads the URI from
        // getIntent() and not from its parameter.
        setIntent(intent);
        loadUrlFromIntent(webView, intent);
    }

    protected void loadUrlFromIntent(WebView webView, Intent intent) {
        if (intent == null) {
            finish();
        }
        String uri = null;
        Uri data = getIntent().getData();
        if (data != null && Uri.EMPTY != data) {
            String scheme = data.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                // Only the scheme is lowercased, so "HTTP" and "Https" pass while the loaded
                // string keeps its original form. A URI such as "mailto:x" leaves uri null and the
                // activity finishes.
                final String schemeLowerCase = scheme.toLowerCase();
                if (schemeLowerCase.startsWith("http") || schemeLowerCase.startsWith("https")) {
                    uri = data.toString();
                }
            }
        }

        if (TextUtils.isEmpty(uri)) {
            finish();
        } else {
            webView.loadUrl(uri);
        }
    }

    @Override
    protected void onResume() {
        // The WebView resumes before the activity and pauses after it, wrapping the activity's own
        // lifecycle calls. onDestroy pauses the timers of every WebView in the process, so each
        // resume starts them again.
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView pauses after the activity, which mirrors onResume, where it resumes first.
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the view, clears its state and loads about:blank before destroy; pauseTimers
        // affects every WebView in the process until the next onResume.
        if (null != webView) {
            container.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.freeMemory();
            webView.pauseTimers();
            webView.destroy();
            // Nulling the field makes the check above skip cleanup if onDestroy runs again.
            webView = null;
        }
        super.onDestroy();
    }
}
