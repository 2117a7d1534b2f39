/*
 * Hosts a web page inside an RgWebViewLayout, resolving its layout and views by resource name
 * through RgUtils. Intent extras give the URL, the title, and whether the title bar is shown.
 * Subclasses replace the script bridge with setJsCallAndroid, override onGobackClick, and reach
 * the views through the getters. startSelf is the plain entry point and works from any Context.
 */
package com.talvora.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvora.sdk.RgJsCallAndroid;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.widget.RgWebViewLayout;

public class RgWebViewActivity extends Activity {
	public static final String KEY_TITLE = "TITLE";
	public static final String KEY_URL = "URL";
	public static final String KEY_IS_TITLE_SHOW = "IS_TITLE_SHOW";

	private RgWebViewLayout mWebView;
	private RgJsCallAndroid mJsCallAndroid;
	private ImageView mGoBackBtn;
	private View mTitleLayout;
	private TextView mTitleView;
	private RgUtils rgUtils = null;
	private View myView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rgUtils = new RgUtils();
		// myView must be set before initView, which looks up every child view inside it.
		myView = rgUtils.getViewWithLayout(this, "rg_webview_activity_normal");
		setContentView(myView);
		initView();
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// The view is cleared and destroyed, then the field is nulled so no later call reuses
			// the destroyed instance.
			mWebView.getWebView().clearView();
			mWebView.getWebView().destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps through web history and finishes only when there is no earlier
			// page.
			if (mWebView.getWebView().canGoBack()) {
				mWebView.getWebView().goBack();
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		mWebView = (RgWebViewLayout) rgUtils.getViewWithID(this, "webview", myView);
		setJsCallAndroid(new RgJsCallAndroid(this, mWebView));
		String url = getIntent().getStringExtra(KEY_URL);
		// A missing or empty URL leaves the web view blank.
		if (!TextUtils.isEmpty(url)) {
			// Opening the message page clears the stored new-message flag, which RgAccountFragment
			// reads to show its red dot.
			if (url.equals("https://203.0.113.10/mqyx/www/message.html")) {
				RgSdkData.updateNewMessage(this, false);
			}
			mWebView.loadUrl(url);
		}

		mTitleView = (TextView) rgUtils.getViewWithID(this, "tv_title", myView);
		mGoBackBtn = (ImageView) rgUtils.getViewWithID(this, "iv_goback", myView);
		mTitleLayout = rgUtils.getViewWithID(this, "layout_title", myView);

		// Defaults to true, and startSelf never sets this extra, so pages it opens always show the
		// title bar.
		boolean isShowTitle = getIntent().getBooleanExtra(KEY_IS_TITLE_SHOW, true);
		if (isShowTitle) {
			String title = getIntent().getStringExtra(KEY_TITLE);
			if (!TextUtils.isEmpty(title)) {
				mTitleView.setText(title);
			}
			// The title button gets a listener only when the bar is shown, and it routes through
			// onGobackClick so subclasses can intercept it.
			mGoBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGobackClick();
				}
			});
		} else {
			mTitleLayout.setVisibility(View.GONE);
		}
	}

	public void setJsCallAndroid(RgJsCallAndroid jsCallAndroid) {
		mJsCallAndroid = jsCallAndroid;
		// This needs mWebView, so it may only be called after initView.
		mWebView.getWebView().addJavascriptInterface(jsCallAndroid, RgJsCallAndroid.JS_INTERFACE_TAG);
	}

	public RgWebViewLayout getWebView() {
		return mWebView;
	}

	public ImageView getGoBackBtn() {
		return mGoBackBtn;
	}

	public View getTitleLayout() {
		return mTitleLayout;
	}

	public TextView getTitleView() {
		return mTitleView;
	}

	public static void startSelf(Context context, String title, String url) {
		Intent intent = new Intent(context, RgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		// NEW_TASK is required when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void onGobackClick() {
		finish();
	}
}
