package com.talvora.sdk;

import android.app.Activity;
import android.content.Context;

import com.talvora.sdk.support.RgSdkData;

public class RgCommplatform {
	
	/**
	 * 初始化
	 */
	public static void rgInit(Context context, RgAppInfo appInfo, OnInitCompleteListener listener) {
		RgSdkCore.getInstance().rgInit(context, appInfo, listener);
	}
	
	
	/**
	 * 登录
	 */
	public static void rgLogin(OnLoginProcessListener listener) {
		RgSdkCore.getInstance().invokeLogin(listener);
	}
	
	
	/**
	 * 支付
	 */
    public static void rgPayAsyn(RgBuyInfo buyInfo, OnPayProcessListener listener) {
    	RgSdkCore.getInstance().pay(buyInfo, listener);
    }
    
    
    public static void showFloatWindow(Activity activity) {
    	RgSdkCore.getInstance().showFloatWindow(activity);
    }
    
    /**
     * 注册登出监听
     */
    public static void addOnLogoutListener(OnLogoutListener listener) {
		RgSdkCore.getInstance().addOnLogoutListener(listener);
	}
    
    /**
     * 销毁sdk
     */
    public static void rgDestory() {
    	RgSdkCore.getInstance().destory();
	}
    
    /**
     * 判断是否已经登录
     */
    public static boolean isLogined(Context context) {
		return RgSdkData.isLogined(context);
	}
    
    
    public static String getSession(Context context) {
		return RgSdkData.getSession(context);
	}
    
    
    public static String getSessionKey(Context context) {
		return RgSdkData.getSession(context);
	}
    
    /**
     * 获取session的id（即用户名）
     */
    public static String getSessionId(Context context) {
		return RgSdkData.getUsername(context);
	}
    
    /**
     * 获取用户名
     */
    public static String getAccountNo(Context context) {
		return RgSdkData.getUsername(context);
	}
    
    
    
    public interface OnInitCompleteListener {
    	public void onInitComplete(int code);
    }
	
	
	public interface OnLoginProcessListener {
    	public void finishLoginProcess(int code);
    }
	
	
	public interface OnPayProcessListener {
    	public void finishPayProcess(int code);
    }
	
	public interface OnLogoutListener {
    	public void onLogout();
    }
	
}
