package com.talvora.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talvora.sdk.support.RgSdkData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RgCheckNewMessageTask extends AsyncTask<String, Void, Integer> {
	private static final String CHECK_NEW_MSG_URL = "http://msg.example/index.php/user_message/get_last_expire_message?account=";
	
	public static final String NEW_MSG_SHARE_PREF = "NEW_MSG_SHARE_PREF";
	
	private Context mContext;
	
	public RgCheckNewMessageTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		if (params == null || params.length == 0) {
			return -1;
		}
		
		String accountNo = params[0];
		
		boolean isNetError = false;
		String resultHttp = executeHttpGet(CHECK_NEW_MSG_URL + accountNo);
		long newSeconds = 0;
		if(!TextUtils.isEmpty(resultHttp)){
			if(TextUtils.isDigitsOnly(resultHttp)){
				newSeconds = Long.parseLong(resultHttp);
			}else{
				isNetError = true;
			}
		}else{
			isNetError = true;
		}
		
		//对比本地记录和服务器返回时间
		int msgStatus = -1;
		if(isNetError){//处理网络错误：重置本地记录，按无新消息处理
			RgSdkData.updateNewMsgTime(mContext, accountNo, 0L);
			RgSdkData.updateNewMessage(mContext, false);
			msgStatus = RgMessageStatusReceiver.NO_NEW_MESSAGE;
		}else{
			long oldSeconds = RgSdkData.getNewMsgTime(mContext, accountNo);
			if(newSeconds > oldSeconds){
				msgStatus = RgMessageStatusReceiver.HAS_NEW_MESSAGE;
				RgSdkData.updateNewMessage(mContext, true);
			}else{
				msgStatus = RgMessageStatusReceiver.NO_NEW_MESSAGE;
				RgSdkData.updateNewMessage(mContext, false);
			}
			RgSdkData.updateNewMsgTime(mContext, accountNo, newSeconds);
		}
		return msgStatus;
	}
	
	@Override
	protected void onPostExecute(Integer msgStatus) {
		//发送消息状态广播
		Intent intent = new Intent(RgMessageStatusReceiver.ACTION_NEWS_STATUS_CHANGED);
		intent.putExtra(RgMessageStatusReceiver.MESSAGE_STATUS , msgStatus);
		mContext.sendBroadcast(intent);
	}

	public String executeHttpGet(final String url) {
		String result = null;
		HttpURLConnection conn = null;
		InputStreamReader isr = null;
		try {
			URL urlObj = new URL(url);
			conn = (HttpURLConnection) urlObj.openConnection();
			isr = new InputStreamReader(conn.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String temp = null;
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			result = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}
}
