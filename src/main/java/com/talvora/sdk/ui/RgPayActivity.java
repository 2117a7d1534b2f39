/*
 * Runs the payment web page for one order and answers the page's JavaScript through
 * MyJsCallAndroid. The order comes from the intent under KEY_ORDER and is returned to the page on
 * request. When the page asks to pay, a detail activity is started for a result. That result comes
 * back through onActivityResult to onPayResult, which shows a dialog before finishing and
 * reporting the outcome to RgSdkCore. The back key and the back button both finish at once and
 * report PAY_CANCEL.
 */
package com.talvora.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talvora.sdk.RgBuyInfo;
import com.talvora.sdk.RgConstant;
import com.talvora.sdk.RgJsCallAndroid;
import com.talvora.sdk.RgSdkCore;
import com.talvora.sdk.RgSdkProtocol;
import com.talvora.sdk.ui.widget.RgConfirmDialog;
import com.talvora.sdk.ui.widget.RgWebViewLayout;

public class RgPayActivity extends RgWebViewActivity {
	/**
	 * Request code that tags the detail activity's result, so onActivityResult handles only that
	 * result.
	 */
	public static final int PAY_RESULT_REQUEST_CODE = 1092;
	public static final String KEY_ORDER = "KEY_BUY_INFO";

	private RgBuyInfo mOrderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("sdk.js", "RgPayActivity onCreate!");	
		// The bridge uses the web view from the superclass, so it is installed only after
		// super.onCreate.
		setJsCallAndroid(new MyJsCallAndroid(RgPayActivity.this, getWebView()));
		mOrderInfo = (RgBuyInfo) getIntent().getSerializableExtra(KEY_ORDER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
	}

	@Override
	protected void onGobackClick() {
		finish();
		// The cancel is reported after finish() is called. The same order is used in onKeyDown.
		RgSdkCore.getInstance().reportPayResult(RgConstant.PAY_CANCEL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back press cancels the payment. There is no double-press confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			RgSdkCore.getInstance().reportPayResult(RgConstant.PAY_CANCEL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("sdk.js", "onActivityResult--requestCode=" + requestCode + "|resultCode=" + resultCode);
		if(requestCode == PAY_RESULT_REQUEST_CODE) {
			onPayResult(resultCode);
		}
	}

	/**
	 * A cancelled detail page returns here without a dialog, so the user stays on the payment page
	 * and can choose another method. Any other code shows a dialog, and the result is reported
	 * only when it is confirmed.
	 */
	public void onPayResult(final int resultCode) {
		switch(resultCode) {
		case RgConstant.PAY_CANCEL:
			return;
		}
		String prompt = null, msg = null;
		if(resultCode == RgConstant.PAY_SUCCESS) {
			msg = "支付成功，请返回游戏确认支付结果";
		} else if (resultCode == RgConstant.PAY_FAIL) {
			msg = "支付未成功，请返回游戏重新下单";
		}
		final RgConfirmDialog dialog = RgConfirmDialog.createInstance(this, prompt, msg, "确定", null);
		View.OnClickListener onConfirmL = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				RgSdkCore.getInstance().reportPayResult(resultCode);
			}
		};
		dialog.setConfirmClickListener(onConfirmL);
		dialog.show();
	}
	
	private class MyJsCallAndroid extends RgJsCallAndroid {

		public MyJsCallAndroid(Activity activity, RgWebViewLayout webview) {
			super(activity, webview);
		}
		
		/**
		 * 获取订单信息
		 */
		@Override
		@JavascriptInterface
		public String getOrderInfo() {
			// Reads mOrderInfo, which is set in onCreate from the intent extra.
			return RgSdkProtocol.wrapBuyInfo(RgPayActivity.this, mOrderInfo);
		}

		/**
		 * 开始充值 调用跳转到充值详情界面
		 */
		@Override
		@JavascriptInterface
		public void gotoPayPage(final String type, final String url) {
			// An empty or null type is logged and ignored before any work is posted.
			if (TextUtils.isEmpty(type)) {
				Log.e("sdk.js", "gotoPayPage type=" + type);
				return;
			}
			// JavascriptInterface methods run on a WebView background thread, so starting the
			// activity is posted to the main looper.
			new Handler(RgPayActivity.this.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					boolean isShowTitle = true;
					String urlTmp = url;
					String title = null;
					Intent intent = new Intent();
					// These three types use the page's url unchanged and hide the detail title, so
					// no title extra is added.
					if (PAY_ALIPAY.equals(type)
							|| PAY_TENPAY.equals(type)
							|| PAY_UPMP.equals(type)) {
						// 跳转数据
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						isShowTitle = false;
					} else if (PAY_YI_DONG.equals(type)) { //移动充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						// 配置卡的支付路径
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "移动充值卡";
					} else if (PAY_LIAN_TONG.equals(type)) { // 联通充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "联通充值卡";
					} else if (PAY_DIAN_XIN.equals(type)) { // 电信充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "电信充值卡";
					} else if (PAY_JUNNET.equals(type)) { // 骏网充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "骏网充值卡";
					} else if (PAY_SHENG_DA.equals(type)) { // 盛大充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "盛大充值卡";
					} else if (PAY_ZHENG_TU.equals(type)) { // 征途充值卡
						intent.setClass(RgPayActivity.this,
								RgPayDetailActivity.class);
						urlTmp = "https://203.0.113.10/mqyx/www/" + url;
						intent.putExtra(KEY_ORDER, mOrderInfo);
						title = "移动充值卡"; // 用的同一套移动充值卡
					} else {
						// Unknown types are logged and no activity is started.
						Log.e("sdk.js", "gotoPayPage type=" + type);
						return;
					}

					intent.putExtra(KEY_IS_TITLE_SHOW, isShowTitle);
					intent.putExtra(KEY_URL, urlTmp);
					if (isShowTitle) {
						intent.putExtra(KEY_TITLE, title);
					}
					RgPayActivity.this.startActivityForResult(intent, PAY_RESULT_REQUEST_CODE);
				}
			});
			
		}
	}
}
