/*
 * Lets a fragment keep one root view when its view is rebuilt. getRootViewByCache first detaches
 * the view from its old parent, because a view that still has a parent cannot be added again. It
 * returns null until cacheRootView has been called.
 */
package com.talvora.sdk.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类：缓存根视图，页面重建时复用
 */
public class RgBaseFragment extends Fragment {
	private View mRootView;

	protected View getRootViewByCache() {
		if (mRootView != null && mRootView.getParent() instanceof ViewGroup) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	protected void cacheRootView(View view) {
		mRootView = view;
	}
}
