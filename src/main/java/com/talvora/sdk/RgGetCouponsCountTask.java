/*
 * Fetches the coupon count for the stored username over HTTP on a background thread, then passes
 * the raw response text to the callback on the UI thread. setIsStopped only suppresses delivery.
 * It does not abort a request that has already started.
 */
package com.talvora.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvora.sdk.support.RgHttpClientUtil;
import com.talvora.sdk.support.RgSdkData;

/**
 * 获取代金卷数量的异步任务
 *
 *
 */
public class RgGetCouponsCountTask extends AsyncTask<String, Void, String> {

    private Context mContext;
    private boolean mIsStopped = false;
    private RgSdkCore.OnTaskFinishCallback mOnCouponsCallback;

    public RgGetCouponsCountTask(Context context, RgSdkCore.OnTaskFinishCallback callback) {
        this.mContext = context;
        this.mOnCouponsCallback = callback;

    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return RgHttpClientUtil.get("http://sdk.vendor.example/index.php/pay/get_count?account="
                    + RgSdkData.getUsername(mContext));
        } catch (RgSdkException e) {
            e.printStackTrace();
            // Returning "" lets onPostExecute still run, so the callback sees a request failure as
            // an empty string.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null response is turned into "", so the callback never receives null.
        if (result == null) {
            result = "";
        }
        if (mIsStopped) {
            return;
        }

        if (mOnCouponsCallback != null) {
            mOnCouponsCallback.onTaskFinish(result);
        }
    }

    public void setIsStopped(boolean isStopped) {
        this.mIsStopped = isStopped;
    }

    public boolean isStopped() {
        return this.mIsStopped;
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so the callback never fires.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
