/*
 * Shows a web page chosen through fragment arguments, with the script bridge attached. The
 * arguments give the URL and an optional title, and the back button finishes the host activity. As
 * in the other fragments, the view is built once and cached through RgBaseFragment, and onDetach
 * drops the web view and bridge.
 */
package com.talvora.sdk.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvora.sdk.RgJsCallAndroid;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.widget.RgWebViewLayout;

public class RgWebViewFragmentNormal extends RgBaseFragment {
	public static final String KEY_WEBVIEW_URL = "KEY_WEBVIEW_URL";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_PAGE_TAG = "KEY_PAGE_TAG";

	private RgWebViewLayout mWebView;
	private RgJsCallAndroid mJsCallAndroid;
	private String mUrl;
	private RgUtils rgUtils = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getRootViewByCache();
		if (view == null) {
			// RgUtils is created only when a fresh view is built, since onAttach does not create
			// it here.
			rgUtils = new RgUtils();
			view = inflater.inflate(rgUtils.getResidWithLayout(getActivity(), "rg_webview_fragment"), null);

			mWebView = (RgWebViewLayout) rgUtils.getViewWithID(getActivity(), "webview", view);
			mJsCallAndroid = new RgJsCallAndroid(getActivity(), mWebView);
			mWebView.getWebView().addJavascriptInterface(mJsCallAndroid, RgJsCallAndroid.JS_INTERFACE_TAG);

			// Without arguments, no page is loaded, the title keeps the layout default, and the
			// back button gets no listener.
			if (getArguments() != null) {
				mUrl = getArguments().getString(KEY_WEBVIEW_URL);
				// The URL is passed on without the emptiness check RgWebViewActivity applies.
				mWebView.loadUrl(mUrl);

				String title = getArguments().getString(KEY_TITLE);
				if (!TextUtils.isEmpty(title)) {
					TextView tv_title = (TextView) rgUtils.getViewWithID(getActivity(), "tv_title", view);
					tv_title.setText(title);
				}
				ImageView iv_goback = (ImageView) rgUtils.getViewWithID(getActivity(), "iv_goback", view);
				iv_goback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The back button finishes the whole host activity rather than stepping
						// through web history.
						getActivity().finish();
					}
				});
			}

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
