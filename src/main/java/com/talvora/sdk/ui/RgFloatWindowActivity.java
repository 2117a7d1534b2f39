/*
 * Shows a full-screen panel with three tabs whose layout, views and drawables are looked up by
 * name through RgUtils rather than generated resource IDs. A TabHost supplies the tab indicators
 * and a ViewPager holds the fragment pages; RgCustomerPagerAdapter and RgTabPageChangeListener
 * link the two so that switching either one moves the other. Tab changes also update the title
 * text. The intent extra under KEY_TAG picks the starting tab, and the back key has to be pressed
 * twice within EXIT_SPACE milliseconds to close the panel.
 */
package com.talvora.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.fragment.RgAccountFragment;
import com.talvora.sdk.ui.fragment.RgPrefectureFragment;
import com.talvora.sdk.ui.fragment.RgServiceFragment;

public class RgFloatWindowActivity extends FragmentActivity {
	// 两次按返回键返回游戏的最大间隔
	private static final long EXIT_SPACE = 2000;
	public static final String KEY_TAG = "key_tag";
	public static final String TAG_ACCOUNT = "account";
	public static final String TAG_PREFECTURE = "prefecture";
	public static final String TAG_SERVICE = "service";

	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press is
	 * always treated as a first press.
	 */
	private long mTouchTime =0;
	private TextView mTitleView;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	
	private RgUtils rgUtils = null;
	private View myView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rgUtils = new RgUtils();
		// Views are resolved from myView by name, so this must run before initHost.
		myView = rgUtils.getViewWithLayout(this, "rg_float_window_activity");
		setContentView(myView);
		initHost();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
	}

	private void initHost() {
		// mTitleView must be assigned before setCustomerTitle, which writes to it.
		mTitleView = (TextView) rgUtils.getViewWithID(this,"tv_title", myView);
		setCustomerTitle(TAG_ACCOUNT);
		ImageView iv_goback = (ImageView) rgUtils.getViewWithID(this,"iv_goback", myView);
		iv_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must be called before newTabSpec/addTab in initTabItem, because this activity is
		// not a TabActivity.
		mTabHost.setup();
		mTabHost.getTabWidget().setStripEnabled(false);
		mTabHost.getTabWidget().setDividerDrawable(
				android.R.color.transparent);

		mViewPager = (ViewPager) rgUtils.getViewWithID(this,"viewPager", myView);
		RgCustomerPagerAdapter adapter = new RgCustomerPagerAdapter(
				getSupportFragmentManager(), this);

		// Tabs are added in this order, so tab index 0, 1 and 2 match page positions 0, 1 and 2 in
		// the adapter.
		initTabItem(adapter, TAG_ACCOUNT,
				rgUtils.getResidWithDrawable(this,"rg_account_selector"), RgAccountFragment.class);
		initTabItem(adapter, TAG_PREFECTURE,
				rgUtils.getResidWithDrawable(this,"rg_prefecture_selector"), RgPrefectureFragment.class);
		initTabItem(adapter, TAG_SERVICE,
				rgUtils.getResidWithDrawable(this,"rg_service_selector"), RgServiceFragment.class);

		mViewPager.setAdapter(adapter);
		RgTabPageChangeListener.setup(mViewPager, mTabHost);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setCustomerTitle(tabId);
				// The tab index is used as the ViewPager position, which relies on tabs and pages
				// being added in the same order.
				int position = mTabHost.getCurrentTab();
				mTabHost.getCurrentTabView().setPressed(true);
				mViewPager.setCurrentItem(position);
			}
		});
		
		String tag =  getIntent().getStringExtra(KEY_TAG);
		// Runs after the tab listener is registered, so a changed tab also updates the title and
		// the pager page.
		mTabHost.setCurrentTabByTag(tag);
		
		// With three pages, this keeps the fragments alive while swiping instead of recreating
		// them.
		mViewPager.setOffscreenPageLimit(3);
		mTabHost.getCurrentTabView().setPressed(true);
	}

	/**
	 * Tags other than the three constants leave the title unchanged.
	 */
	private void setCustomerTitle(String tabId) {
		if (TAG_ACCOUNT.equals(tabId)) {
			mTitleView.setText("个人中心");
		} else if (TAG_PREFECTURE.equals(tabId)) {
			mTitleView.setText("专区");
		} else if (TAG_SERVICE.equals(tabId)) {
			mTitleView.setText("客服");
		}
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 if (keyCode == KeyEvent.KEYCODE_BACK) {
	 long nowTime = System.currentTimeMillis();
	 // Example: a press at t shows the toast and stores t. A press at t+1500 finishes the
	 // activity. A press at t+2500 shows the toast again and stores the new time.
	 if ((nowTime - mTouchTime) >= EXIT_SPACE) {
	 Toast.makeText(this, "再按一次进入游戏", Toast.LENGTH_SHORT).show();
	 mTouchTime = nowTime;
	 } else {// 退出操作
		finish();
	 }
	 // Consumes the back key, so the default back handling never runs.
	 return true;
	 }
	 return super.onKeyDown(keyCode, event);
	 }

	private void initTabItem(RgCustomerPagerAdapter adapter, String tag,
			int tabDrawable, Class<?> clazz) {
		// The indicator is inflated with no parent because addTab attaches it to the tab widget.
		View indicator = LayoutInflater.from(this).inflate(
				rgUtils.getResidWithLayout(this,"rg_bottom_tab_indicator"), null);
		ImageView iv_tabItem = (ImageView) rgUtils.getViewWithID(this,"iv_tab_item", indicator);
		iv_tabItem.setImageResource(tabDrawable);
		adapter.addTab(mTabHost, mTabHost.newTabSpec(tag).setIndicator(
				indicator), clazz, null);
	}
}
