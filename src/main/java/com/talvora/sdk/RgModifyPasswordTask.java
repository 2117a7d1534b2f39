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

public class RgModifyPasswordTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private RgAccountActivity.OnAccountCallback mAccountCallback;
	
	private String mUsername;
	private String mOldPassword;
	private String mNewPassword;
	
	public RgModifyPasswordTask(Context context, RgAccountActivity.OnAccountCallback accountCallback) {
		mContext = context;
		mAccountCallback = accountCallback;
	}

	@Override
	protected String doInBackground(String... params) {
		mUsername = params[0];
		mOldPassword = params[1];
		mNewPassword = params[2];

		
		try {
			HashMap<String, String> modifyPwdParmsMap = RgSdkProtocol.wrapModifyPwdParams(mContext, mUsername, mOldPassword, mNewPassword);
			RgJSONTransceiver transceiver = new RgJSONTransceiver(mContext);
			return transceiver.request(new InetSocketAddress(RgSdkProtocol.HOST, RgSdkProtocol.PORT), new JSONObject(modifyPwdParmsMap)).toString();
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
		int modifyCode = -1;
		
		if (TextUtils.isEmpty(result)) {
			modifyCode = RgInternalCode.NETWORK_ERROR;
		} else {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				modifyCode = jsonObj.getInt("CODE");
				if (RgInternalCode.SUCCESS == modifyCode) {
					session = jsonObj.getString("SESSION");
					
					//修改密码不用重新登录
					
					RgSdkData.savePassword(mContext, "");	//新密码，先置空
					
					RgSdkData.saveSession(mContext, session);	//设置新的session
				}
			} catch (JSONException e) {
				e.printStackTrace();
				modifyCode = RgInternalCode.JSON_ERROR;
			}
		}
		
		mAccountCallback.onTaskFinish(modifyCode);
	}
}
