/*
 * Builds the parameter maps for the login, register and password-change commands and turns a buy
 * order into a JSON string. Each map starts with the same header entries (channel, command,
 * request time, package name, device name and device ID) and then adds the account and password
 * fields. The password is handled differently for each command: login sends a hash salted with the
 * request time and a shared key, register sends it AES-encrypted with that key, and password
 * change sends the new password encrypted plus a hash that ties the old one to the new one.
 */
package com.talvora.sdk;

import android.content.Context;
import android.os.Build;

import com.talvora.sdk.support.RgEncryptor;
import com.talvora.sdk.support.RgSdkData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Description: This Class wraps the request params for the different
 * requests (Login/Register/ModifyPassword) and the buy info.
 */
public class RgSdkProtocol {
	
	/**
	 * Read once, when the class loads; the system property overrides the built-in default only if
	 * it is set before then.
	 */
	public static final String HOST = System.getProperty("talvora.sdk.host", "203.0.113.162");
	public static final int PORT = 50031;
	private static final String AESKEY = "AES_KEY_16_CHARS";
	
	/**
	 * wrap the login params
	 */
	public static HashMap<String, String> wrapLoginParams(Context context,
			String username, String password)  {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("CHANNEL", RgSdkData.getGameChanel(context));
		params.put("CMD", "LOGIN");
		// Time is read once and reused in both TIME and the hash, so the server can recompute the
		// hash from the sent value; two separate reads could fall on either side of a second
		// boundary.
		String reqtime = getCurrentTime();
		params.put("TIME", reqtime);
		params.put("APP", context.getPackageName());
		params.put("DN", RgSdkData.getDeviceName());
		params.put("DID", RgSdkData.getIMIE(context));
		// Hash input is password, then the 14-digit time, then the key, joined with no separator.
		String mdPassword = password + reqtime + AESKEY;
		mdPassword = RgEncryptor.MD5(mdPassword);
		params.put("PASSWORD", mdPassword);
		params.put("ACCOUNT", username);
		return params;
	}

	/**
	 * wrap the register params
	 * 
	 * @throws RgEncryptor.EncryptException
	 */
	public static HashMap<String, String> wrapRegisterParams(Context context,
			String username, String password) throws RgEncryptor.EncryptException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("CHANNEL", RgSdkData.getGameChanel(context));
		params.put("CMD", "REGISTER");
		String reqtime = getCurrentTime();
		params.put("TIME", reqtime);
		params.put("APP", context.getPackageName());
		params.put("DN", RgSdkData.getDeviceName());
		params.put("DID", RgSdkData.getIMIE(context));
		
		// Encrypted rather than hashed here, so the value sent can be decrypted with the same key;
		// a failure throws EncryptException to the caller before any map is returned.
		String passwordEnc = RgEncryptor.encryptWithAES(AESKEY, password);
		params.put("PASSWORD", passwordEnc);
		params.put("ACCOUNT", username);
		return params;
	}

	public static HashMap<String, String> wrapModifyPwdParams(Context context,
			String username, String oldPwd, String newPwd)
			throws RgEncryptor.EncryptException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("CHANNEL", RgSdkData.getGameChanel(context));
		params.put("CMD", "MODPWD");
		String reqtime = getCurrentTime();
		params.put("TIME", reqtime);
		params.put("APP", context.getPackageName());
		params.put("DN", RgSdkData.getDeviceName());
		params.put("DID", RgSdkData.getIMIE(context));
		params.put("ACCOUNT", username);
		
		String newPwdEnc = RgEncryptor.encryptWithAES(AESKEY, newPwd);
		params.put("PASSWORD", newPwdEnc);
		
		// The hash covers new password, old password, time and key, in that order, so it proves
		// knowledge of the old password only for this particular new one.
		String oldPwdEnc = newPwd + oldPwd + reqtime + AESKEY; 
		oldPwdEnc = RgEncryptor.MD5(oldPwdEnc);
		params.put("OLDPWD", oldPwdEnc);
		return params;
	}
	
	
	/**
	 * A null order gives an empty string, not JSON; if a put fails, the error is only printed and
	 * the fields added before it are still returned.
	 */
	public static String wrapBuyInfo(Context context,RgBuyInfo buyInfo){
		if (buyInfo == null) {
			return "";
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("MerId", buyInfo.getMerchID());
			json.put("OrderId", buyInfo.getOrderID());
			json.put("Price", buyInfo.getCredit());
			json.put("EncString", buyInfo.getEncString());
			// Taken from Build.MODEL directly, not from RgSdkData.getDeviceName as in the
			// parameter maps.
			json.put("DeviceName", Build.MODEL);
			json.put("AccountNo", RgSdkData.getUsername(context));
			json.put("DeviceSN", RgSdkData.getIMIE(context));
			json.put("NoticeUrl", buyInfo.getNoticeUrl());
			json.put("ProdName", buyInfo.getMerName());
			json.put("ItemName", buyInfo.getItemName());
			json.put("ExchangeRate", buyInfo.getExchangeRate());
			json.put("Note", buyInfo.getNote());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

	/**
	 * A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from being
	 * shared; the result is always 14 ASCII digits in the device's default time zone.
	 */
	private static String getCurrentTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		return dateFormat.format(new Date());
	}
}
