/*
 * Shows the gift web page with the SDK script bridge attached. The page and bridge are built only
 * when RgBaseFragment has no cached root, so the page loads once per cached view. onDetach drops
 * the web view and bridge references.
 */
package com.talvora.sdk.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvora.sdk.RgJsCallAndroid;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.widget.RgWebViewLayout;

public class RgPrefectureFragment extends RgBaseFragment {

	private RgWebViewLayout mWebView;
	private RgJsCallAndroid mJsCallAndroid;
	private RgUtils rgUtils = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		rgUtils = new RgUtils();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getRootViewByCache();
		if (view == null) {
			view = inflater.inflate(rgUtils.getResidWithLayout(getActivity(), "rg_prefecture_fragment"), null);

			mWebView = (RgWebViewLayout) rgUtils.getViewWithID(getActivity(), "webview", view);
			mJsCallAndroid = new RgJsCallAndroid(getActivity(), mWebView);
			// The bridge is added before loadUrl so the first page load can already see it.
			mWebView.getWebView().addJavascriptInterface(mJsCallAndroid, RgJsCallAndroid.JS_INTERFACE_TAG);
			mWebView.loadUrl("https://203.0.113.10/mqyx/www/gift.html");

			cacheRootView(view);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		if (mWebView != null) {
			// The view is cleared but not destroyed here, unlike in RgWebViewActivity.onDestroy.
			mWebView.getWebView().clearView();
			mWebView = null;
		}
		mJsCallAndroid = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
