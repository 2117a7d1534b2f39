/*
 * Sets its arguments in the constructor, so the inherited web-page key always holds the service
 * URL, even when the fragment is recreated.
 */
package com.talvora.sdk.ui.fragment;

import android.os.Bundle;

import com.talvora.sdk.RgUrlHelper;

/**
 * 客服页
 */
public class RgServiceFragment extends RgWebViewFragmentNormal {

	public RgServiceFragment() {
		Bundle args = new Bundle();
		args.putString(KEY_WEBVIEW_URL, RgUrlHelper.URL_SERVICE);
		setArguments(args);
	}
}
