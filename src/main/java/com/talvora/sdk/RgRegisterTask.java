package com.talvora.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talvora.sdk.communication.RgJSONTransceiver;
import com.talvora.sdk.support.RgEncryptor;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgAccountActivity;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RgRegisterTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private RgAccountActivity.OnAccountCallback mAccountCallback;
	
	private String mUsername;
	private String mPassword;
	
	public RgRegisterTask(Context context, RgAccountActivity.OnAccountCallback accountCallback) {
		mContext = context;
		mAccountCallback = accountCallback;
	}

	@Override
	protected String doInBackground(String... params) {
		if (params == null || params.length < 2) {
			return "";
		}
		
		mUsername = params[0];
		mPassword = params[1];
		
		try {
			HashMap<String, String> registerParmsMap = RgSdkProtocol.wrapRegisterParams(mContext, mUsername, mPassword);
			RgJSONTransceiver transceiver = new RgJSONTransceiver(mContext);
			return transceiver.request(new InetSocketAddress(RgSdkProtocol.HOST, RgSdkProtocol.PORT), new JSONObject(registerParmsMap)).toString();
		} catch (RgJSONTransceiver.TransceiverException e) {
			e.printStackTrace();
		} catch (RgEncryptor.EncryptException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		String session = "";
		int registerCode = -1;
		
		if (TextUtils.isEmpty(result)) {
			registerCode = RgInternalCode.NETWORK_ERROR;
		} else {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				registerCode = jsonObj.getInt("CODE");
				if (RgInternalCode.SUCCESS == registerCode) {
					session = jsonObj.getString("SESSION");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				registerCode = RgInternalCode.JSON_ERROR;
			}
		}
		
		//注册成功后，保存登录信息
		if (RgInternalCode.SUCCESS == registerCode) {
			RgSdkData.saveUsername(mContext, mUsername);
			RgSdkData.savePassword(mContext, mPassword);
			RgSdkData.saveSession(mContext, session);
			RgSdkData.saveIsLogined(mContext, true);
		} else {
			RgSdkData.saveSession(mContext, "");
			RgSdkData.saveIsLogined(mContext, false);
		}
		
		mAccountCallback.onTaskFinish(registerCode);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
