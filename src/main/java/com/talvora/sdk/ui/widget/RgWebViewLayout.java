/*
 * Wraps one WebView that it creates in code and sizes to fill the frame, with JavaScript turned
 * on. loadUrl passes the URL to that WebView, and getWebView exposes it for further settings.
 */
package com.talvora.sdk.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 包含一个WebView的布局：开启JavaScript，链接在本页内打开
 */
public class RgWebViewLayout extends FrameLayout {
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	public RgWebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes the WebView load links that are followed itself, instead of
		// handing them to another app.
		mWebView.setWebViewClient(new WebViewClient());
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public WebView getWebView() {
		return mWebView;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
