/*
 * Keeps one shared instance that holds the app context, app settings and main-thread handler,
 * starts the account and payment screens, and hands their results back to the game's listeners on
 * the main thread. rgInit must be called first, because invokeLogin, pay and both report methods
 * rely on the context, handler and app info it stores. Login and pay each keep only the latest
 * listener they were given. Logout and destory both clear the saved login state and the float
 * window; logout also calls every registered logout listener once and then forgets them.
 */
package com.talvora.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.talvora.sdk.support.RgEncryptor;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgAccountActivity;
import com.talvora.sdk.ui.RgPayActivity;
import com.talvora.sdk.ui.RgWebViewActivity;
import com.talvora.sdk.ui.widget.RgFloatWindow;

import java.util.ArrayList;

public class RgSdkCore {
	private Context mContext;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static RgSdkCore mRgSdkCore = new RgSdkCore();
	private RgCommplatform.OnLoginProcessListener mOnLoginProcessListener;
	private RgCommplatform.OnPayProcessListener mPayProcessListener;
	private RgFloatWindow mFloatWindow;
	private Handler mainHandler;
	private ArrayList<RgCommplatform.OnLogoutListener> mLogoutListeners = new ArrayList<RgCommplatform.OnLogoutListener>();
	
	private RgAppInfo mAppInfo;

	private RgSdkCore(){
	}
	
	public static RgSdkCore getInstance(){
		return mRgSdkCore;
	}
	
	/**
	 * Always reports INIT_SUCCESS synchronously on the calling thread; there is no failure path,
	 * and a null listener throws NullPointerException after the fields are already set.
	 */
	public void rgInit(Context context,RgAppInfo appInfo,final RgCommplatform.OnInitCompleteListener onInitCompleteListener){
		try {
			// Forces AsyncTask's class to load and initialize on the thread that calls rgInit; a
			// failure is only printed and init carries on.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		mContext = context;
		// Bound to the main looper, so report callbacks reach the game's listeners on the UI
		// thread whichever thread calls them.
		mainHandler = new Handler(context.getMainLooper());
		mAppInfo = appInfo;
		onInitCompleteListener.onInitComplete(RgConstant.INIT_SUCCESS);
	}
	
	/**
	 * Replaces any earlier login listener, so only the most recent caller gets finishLoginProcess.
	 */
	public void invokeLogin(RgCommplatform.OnLoginProcessListener onLoginProcessListener){
		mOnLoginProcessListener = onLoginProcessListener;
		
		Intent intent = new Intent(mContext, RgAccountActivity.class);
		mContext.startActivity(intent);
	}
	
	
	public void pay(RgBuyInfo order,RgCommplatform.OnPayProcessListener payListener) {
		
		mPayProcessListener = payListener;
		// The merchant ID is set from the app ID first, so the order carries the same ID the
		// signature below is computed with.
		order.setMerchID(mAppInfo.getAppId());
		
		// Signature is the MD5 of app ID, notice URL, order ID and app key joined with no
		// separator, in that order; changing the order or any field changes the hash the receiver
		// must match.
		String enStr = RgEncryptor.MD5(mAppInfo.getAppId()+order.getNoticeUrl()+order.getOrderID()+mAppInfo.getAppKey());
		order.setEncString(enStr);
		
		Intent intent = new Intent(mContext, RgPayActivity.class);
		intent.putExtra(RgWebViewActivity.KEY_URL, RgUrlHelper.URL_ORDER_CONFIRM);
		intent.putExtra(RgWebViewActivity.KEY_TITLE, "\u9009\u62e9\u5145\u503c\u65b9\u5f0f");
		intent.putExtra(RgPayActivity.KEY_ORDER, order);
		// NEW_TASK lets startActivity succeed when mContext is an application context rather than
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	/**
	 * Sets mainHandler to null, so reportLoginStatus and reportPayResult must not run after this
	 * while a listener is still stored.
	 */
	public void destory(){
		mainHandler = null;
		if (mFloatWindow != null) {
			mFloatWindow.destory();
			mFloatWindow = null;
		}
		
		mLogoutListeners.clear();
		RgSdkData.saveIsLogined(mContext, false);
		RgSdkData.saveSession(mContext, "");
	}
	
	/**
	 * Does nothing unless invokeLogin stored a listener; the status is passed through unchanged.
	 */
	public void reportLoginStatus(final int loginStatus,final String paramString){
		if (mOnLoginProcessListener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnLoginProcessListener.finishLoginProcess(loginStatus);
				}
			});
		}
	}
	
	public void reportPayResult(final int payCode){
		if (mPayProcessListener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					mPayProcessListener.finishPayProcess(payCode);
				}
			});
		}
	}
	
	/**
	 * Only the first call creates the window; later calls, even with another activity, are ignored
	 * until logout or destory resets the field.
	 */
	public void showFloatWindow(Activity activity){
		if (mFloatWindow == null) {
			mFloatWindow = RgFloatWindow.getInstance();
			mFloatWindow.create(activity);
		}
	}
	
	public RgAppInfo getAppInfo(){
		return mAppInfo;
	}
	
	/**
	 * Saved state is updated before listeners run, so a listener reading RgSdkData already sees
	 * the logged-out state; listeners are called synchronously on this thread.
	 */
	public void doSdkLogout(){
		RgSdkData.saveIsLogout(mContext, true);
		RgSdkData.saveIsLogined(mContext, false);
		RgSdkData.saveSession(mContext, "");
		if (mFloatWindow != null) {
			mFloatWindow.destory();
			mFloatWindow = null;
		}
		
		for (int i = 0; i < mLogoutListeners.size(); i++) {
			mLogoutListeners.get(i).onLogout();
		}
		
		// Cleared after notifying, so each listener fires once and has to be added again for the
		// next logout.
		mLogoutListeners.clear();
	}
	
	
	synchronized public void addOnLogoutListener(RgCommplatform.OnLogoutListener onLogoutListener){
		mLogoutListeners.add(onLogoutListener);
	}
}
