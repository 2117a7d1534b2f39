package com.talvora.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgWebViewActivity;
import com.talvora.sdk.ui.widget.RgWebViewLayout;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

/**
 * JS可以调用的Android的类和方法
 *
 */
public class RgJsCallAndroid {
	private Activity mActivity;
	private RgWebViewLayout mWebView;
	
	public static final String JS_INTERFACE_TAG = "JsGameCenter";
	
	public static final String PAY_ALIPAY = "alipay";	//支付宝
	public static final String PAY_TENPAY = "tenpay";	//财付通
	public static final String PAY_UPMP = "upmp";		//银联
	public static final String PAY_YI_DONG = "szx";	//中国移动神州行
	public static final String PAY_LIAN_TONG = "unicom";	//中国联通
	public static final String PAY_DIAN_XIN = "telecom";	//中国电信
	public static final String PAY_JUNNET = "junnet";	//骏网一卡充
	public static final String PAY_SHENG_DA = "shengda";	//盛达支付
	public static final String PAY_ZHENG_TU = "zhengtu";	//征途充值卡	
	
	public RgJsCallAndroid(Activity activity, RgWebViewLayout webview) {
		mActivity = activity;
		mWebView = webview;
	}
	
	public RgWebViewLayout getWebView() {
		return mWebView;
	}
	
	@JavascriptInterface
	public String getOrderInfo() {
		return null;
	}
	
	//打开支付界面
	@JavascriptInterface
	public void gotoPayPage(String type, String url) {
		
	}
	
	@JavascriptInterface
	public void UPPay(final String tn, final String mode) {
		new Handler(mActivity.getMainLooper()).post(new Runnable() {
			public void run() {
				UPPayAssistEx.startPayByJAR(mActivity, PayActivity.class, null, null, tn, mode);
			}
		});
	}
	
	@JavascriptInterface
	public void loadUrlOnNewActivity(final String title, final String url) {
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				RgWebViewActivity.startSelf(mActivity, title, "https://203.0.113.10/app/www/" + url);				
			}
		});		
	}
	
	@JavascriptInterface
	public void gotoForum() {
		String fourmId = RgSdkCore.getInstance().getAppInfo().getForumId();
		
		//如果没有值，或者是为"999"，跳转到默认的论坛板块
		final String url;
		if (TextUtils.isEmpty(fourmId) || RgAppInfo.FORUM_ID_DEFAULT.equals(fourmId)) {
			url = "https://forum.example/forum.php?gid=73";
		} else {
			url = "https://forum.example/forum.php?mod=forumdisplay&fid=" + fourmId;
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				RgWebViewActivity.startSelf(mActivity, "论坛", url);				
			}
		});	
	}
	
	
	@JavascriptInterface
	public String getAccountNo() {
		return RgSdkData.getUsername(mActivity);
	}
	
	@JavascriptInterface
	public void finishSelf() {
		mActivity.finish();
	}
	
	@JavascriptInterface
	public void submitSuccess() {
		if(mActivity != null)
		{
			Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
			mActivity.finish();
		}
	}
}
