/*
 * Pairs each TabHost tab with a ViewPager page. addTab appends the fragment class and its
 * arguments to two parallel lists at the same index as the new tab, and getItem builds the
 * fragment for a position from them. Tab index and page index therefore always match, and
 * RgTabPageChangeListener relies on this.
 */
package com.talvora.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * 标签页与ViewPager页面一一对应的适配器
 */
public class RgCustomerPagerAdapter extends FragmentPagerAdapter {
	private final Context mContext;
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public RgCustomerPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	public void addTab(TabHost tabHost, TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// 页面内容由ViewPager显示，标签只需一个空视图
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(mContext);
			}
		});
		mClasses.add(clss);
		mArgs.add(args);
		tabHost.addTab(tabSpec);
		// Tells the pager that its count grew, so the page just added can be shown.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Fragment.instantiate creates the class by name with its no-argument constructor and sets
		// args as its arguments.
		return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}
}
