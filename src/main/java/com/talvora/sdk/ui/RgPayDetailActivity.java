/*
 * Shows the payment page in the web view built by RgWebViewActivity and turns every way it can end
 * into a result code for the caller before finishing. The order arrives as an intent extra and is
 * handed to page script through MyJsCallAndroid.getOrderInfo. The page reports the outcome through
 * the other bridge methods, and a launched activity can report it through onActivityResult. Once
 * the page calls notifyPayResult, mIsShowResult is set and back presses stop offering the cancel
 * dialog, so the page must close the screen itself.
 */
package com.talvora.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talvora.sdk.RgBuyInfo;
import com.talvora.sdk.RgConstant;
import com.talvora.sdk.RgJsCallAndroid;
import com.talvora.sdk.RgSdkProtocol;
import com.talvora.sdk.ui.widget.RgAlertDialogNormal;
import com.talvora.sdk.ui.widget.RgWebViewLayout;

public class RgPayDetailActivity extends RgWebViewActivity {

	/**
	 * Read from the intent in onCreate; if the extra is absent it stays null and is still passed
	 * to wrapBuyInfo.
	 */
	private RgBuyInfo mOrderInfo;
	private boolean mIsShowResult;
	/**
	 * Shared by goback, which creates it, and onPause, which dismisses it if it is still showing.
	 */
	private RgAlertDialogNormal dialog;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("RgSdk", "RgPayDetailActivity onCreate!");
		super.onCreate(savedInstanceState);
		mContext = this;
		mOrderInfo = (RgBuyInfo) getIntent().getSerializableExtra(RgPayActivity.KEY_ORDER);
		// Runs after super.onCreate because getWebView is only set in the base initView. It
		// registers this bridge under the same tag the base used, so page script reaches
		// MyJsCallAndroid.
		setJsCallAndroid(new MyJsCallAndroid(this, getWebView()));
	}

	@Override
	protected void onGobackClick() {
		goback();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the values success, fail and cancel, in any letter case, close the screen. Any
		// other pay_result leaves the activity open.
		if (data != null) {
			String pay_result = data.getExtras().getString("pay_result");
			Log.d("RgSdk", "银联支付--pay_result=" + pay_result);
			if ("success".equalsIgnoreCase(pay_result)) {
				setResult(RgConstant.PAY_SUCCESS);
				finish();
			} else if ("fail".equalsIgnoreCase(pay_result)) {
				setResult(RgConstant.PAY_FAIL);
				finish();
			} else if ("cancel".equalsIgnoreCase(pay_result)) {
				setResult(RgConstant.PAY_CANCEL);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike the base class, back never walks web history here. It leads to the same cancel
		// confirmation as the title button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goback();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goback() {
		// After notifyPayResult has run, this does nothing, so back is consumed silently.
		if (!mIsShowResult) {
			Handler handler = new Handler(getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					dialog = RgAlertDialogNormal.createInstance(mContext, "提示", "您确定放弃本次支付？", null, null,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// PAY_CANCEL is set before finish so the caller receives it.
									setResult(RgConstant.PAY_CANCEL);
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}
									finish();
								}
							});
					dialog.show();
				}
			});
		}
	};

	/**
	 * Bridge methods are called on a background thread, not the main thread. Methods that only set
	 * a result and finish call straight through, while UI changes are posted to the main looper.
	 */
	private class MyJsCallAndroid extends RgJsCallAndroid {
		public MyJsCallAndroid(Activity activity, RgWebViewLayout webView) {
			super(activity, webView);
		}

		@Override
		@JavascriptInterface
		public String getOrderInfo() {
			return RgSdkProtocol.wrapBuyInfo(RgPayDetailActivity.this, mOrderInfo);
		}

		@JavascriptInterface
		public void repay() {
			setResult(RgConstant.PAY_CANCEL);
			finish();
		}

		@JavascriptInterface
		public void paySuccess() {
			setResult(RgConstant.PAY_SUCCESS);
			finish();
		}

		@JavascriptInterface
		public void payFailed() {
			setResult(RgConstant.PAY_FAIL);
			finish();
		}

		@JavascriptInterface
		public void notifyPayResult() {
			Handler handler = new Handler(getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The title bar is shown with its back button hidden and the title changed to
					// the result heading.
					mIsShowResult = true;
					if (getTitleLayout() != null) {
						getTitleLayout().setVisibility(View.VISIBLE);
						getGoBackBtn().setVisibility(View.GONE);
						getTitleView().setText("支付结果");
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
