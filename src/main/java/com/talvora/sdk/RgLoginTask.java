package com.talvora.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talvora.sdk.communication.RgJSONTransceiver;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgAccountActivity;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RgLoginTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private RgAccountActivity.OnAccountCallback mAccountCallback;
	
	private String mUsername;
	private String mPassword;
	
	//flag whether the task was stopped; if set, the result is not delivered to the callback
	private boolean mIsStopped = false;
	
	public RgLoginTask(Context context, RgAccountActivity.OnAccountCallback accountCallback) {
		mContext = context;
		mAccountCallback = accountCallback;
	}

	@Override
	protected String doInBackground(String... params) {
		mUsername = params[0];
		mPassword = params[1];
		
		//保存用户名（登录成功后再保存密码）
		RgSdkData.saveUsername(mContext, mUsername);
		
		HashMap<String, String> parmsMap = RgSdkProtocol.wrapLoginParams(mContext, mUsername, mPassword);
		RgJSONTransceiver transceiver = new RgJSONTransceiver(mContext);
		try {
			return transceiver.request(new InetSocketAddress(RgSdkProtocol.HOST, RgSdkProtocol.PORT), new JSONObject(parmsMap)).toString();
		} catch (RgJSONTransceiver.TransceiverException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (mIsStopped) {
			return;
		}
		
		String session = "";
		int loginCode = -1;
		
		if (TextUtils.isEmpty(result)) {
			loginCode = RgInternalCode.NETWORK_ERROR;
		} else {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				loginCode = jsonObj.getInt("CODE");
				if (RgInternalCode.SUCCESS == loginCode) {
					session = jsonObj.getString("SESSION");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loginCode = RgInternalCode.JSON_ERROR;
			}
		}
		
		//登录成功后，保存登录信息
		if (RgInternalCode.SUCCESS == loginCode) {
			RgSdkData.savePassword(mContext, mPassword);
			RgSdkData.saveSession(mContext, session);
			RgSdkData.saveIsLogined(mContext, true);
		} else {
			RgSdkData.saveSession(mContext, "");
			RgSdkData.saveIsLogined(mContext, false);
		}
		
		if (mIsStopped) {
			return;
		}
		
		mAccountCallback.onTaskFinish(loginCode);
	}
	
	public void setIsStopped(boolean isStopped) {
		this.mIsStopped = isStopped;
	}
	
	public boolean isStopped() {
		return mIsStopped;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
