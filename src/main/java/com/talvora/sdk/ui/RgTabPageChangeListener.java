/*
 * Keeps a TabHost in step with a ViewPager. setup installs the listener, replacing any listener
 * set before, and each selected page index selects the tab with the same index.
 */
package com.talvora.sdk.ui;

import android.support.v4.view.ViewPager;
import android.widget.TabHost;

/**
 * 滑动页面时选中对应的标签
 */
public class RgTabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	private final TabHost mTabHost;

	private RgTabPageChangeListener(TabHost tabHost) {
		mTabHost = tabHost;
	}

	public static void setup(ViewPager viewPager, TabHost tabHost) {
		viewPager.setOnPageChangeListener(new RgTabPageChangeListener(tabHost));
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}
}
