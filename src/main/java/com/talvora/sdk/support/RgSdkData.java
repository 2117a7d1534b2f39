/*
 * Stores the SDK's login state in one private SharedPreferences file and reads a few device and
 * manifest values. Each save method has a matching getter, and both reach the same file through
 * getSharePref under the same literal key. Only the password is transformed: it goes through
 * RgEncryptor with SEED when saved and is reversed when read. Getters fall back to fixed defaults
 * when a key is absent: an empty string, false, -1 or 0.
 */
package com.talvora.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 类描述：数据保存
 */
public class RgSdkData {
    /*AES密钥*/
    private static final String SEED = "196958107135499637L";

    public static void saveUsername(Context context,String username) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putString("username", username);
        editor.apply();
    }

    public static String getUsername(Context context) {
        return getSharePref(context).getString("username", "");
    }

    /**
     * Null or empty passwords are stored as they are, which lets getPassword's emptiness check
     * skip decryption. If encryption throws, nothing has been put on the editor, so apply leaves
     * the previously stored password unchanged.
     */
    public static void savePassword(Context context,String password) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        try {
            if (TextUtils.isEmpty(password)) {
                editor.putString("password", password);
            } else {
                editor.putString("password", RgEncryptor.encryptWithAES(SEED, password));
            }
        } catch (RgEncryptor.EncryptException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * If decryption throws, the raw stored string is returned instead of plain text.
     */
    public static String getPassword(Context context) {
        String password = getSharePref(context).getString("password", "");
        if (!TextUtils.isEmpty(password)) {
            try {
                password = RgEncryptor.decryptWithAES(SEED, password);
            } catch (RgEncryptor.EncryptException e) {
                e.printStackTrace();
            }
        }
        return password;
    }

    public static void saveSession(Context context,String session) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putString("session", session);
        editor.apply();
    }

    public static String getSession(Context context) {
        return getSharePref(context).getString("session", "");
    }

    public static void saveIsLogined(Context context,boolean isLogined) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putBoolean("isLogined", isLogined);
        editor.apply();
    }

    public static boolean isLogined(Context context) {
        return getSharePref(context).getBoolean("isLogined", false);
    }

    public static void saveFloatWindowX(Context context,int x) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putInt("floatWindowX", x);
        editor.apply();
    }

    /**
     * -1 means no position has been saved yet.
     */
    public static int getFloatWindowX(Context context) {
        return getSharePref(context).getInt("floatWindowX", -1);
    }

    public static void saveFloatWindowY(Context context,int y) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putInt("floatWindowY", y);
        editor.apply();
    }
    /**
     * Defaults to false, so a fresh install counts as not logged out.
     */
    public static boolean isLogout(Context context) {
        return getSharePref(context).getBoolean("isLogout", false);
    }

    /**
     * RgAccountActivity writes false here on every successful login or registration.
     */
    public static void saveIsLogout(Context context,boolean isLogout) {
        SharedPreferences.Editor editor = getSharePref(context).edit();
        editor.putBoolean("isLogout", isLogout);
        editor.apply();
    }

    /**
     * -1 means no position has been saved yet.
     */
    public static int getFloatWindowY(Context context) {
        return getSharePref(context).getInt("floatWindowY", -1);
    }

    /**
     * 是否有新消息
     */
    public static boolean hasNewMessage(Context context) {
        return getSharePref(context).getBoolean("hasNewMessage", false);
    }

    /**
     * 更新有新消息
     */
    public static void updateNewMessage(Context context, boolean hasNewMsg){
        // commit writes synchronously and returns only after the write; the other setters use
        // apply, which writes asynchronously.
        getSharePref(context).edit().putBoolean("hasNewMessage", hasNewMsg).commit();
    }

    /**
     * The user name itself is the preference key, held in the same file as the fixed keys. 0 is
     * returned both for an empty name and for a name with no stored time.
     */
    public static long getNewMsgTime(Context context, String userName){
        if(TextUtils.isEmpty(userName)){
            return 0;
        }
        return getSharePref(context).getLong(userName, 0);
    }

    /**
     * An empty user name is ignored, so no entry is ever stored under an empty key.
     */
    public static void updateNewMsgTime(Context context, String userName,long time){
        if(TextUtils.isEmpty(userName)){
            return;
        }
        getSharePref(context).edit().putLong(userName, time).commit();
    }

    /**
     * Reads the GAME_CHANNEL meta-data from the app's manifest entry. Bundle.getString gives null
     * when metaData exists but lacks that key; "" is returned only when there is no metaData or
     * the package lookup fails.
     */
    public static String getGameChanel(Context context) {
        //获取渠道号
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString("GAME_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Without the phone-state permission, getDeviceId throws SecurityException and "" is returned.
     * getDeviceId can also return null on its own.
     */
    public static String getIMIE(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        try {
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return imei;
    }

    public static String getDeviceName(){
        return Build.MODEL;
    }

    /**
     * Every method above opens the same "rg_sdk" file in private mode, so all keys share one
     * namespace.
     */
    private static SharedPreferences getSharePref(Context context) {
        return context.getSharedPreferences("rg_sdk", Context.MODE_PRIVATE);
    }
}
