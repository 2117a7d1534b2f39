/*
 * Reports a player's role and server to the portal's role-info endpoint on a background thread.
 * The caller builds the task with a Context and calls execute(roleName, serverName).
 * doInBackground builds the form map through RgSdkProtocol.wrapRoleInfo and posts it. It returns
 * the response body, or null when RgSdkException is thrown. The stop flag is set from outside and
 * read in onPostExecute.
 */
package com.talvora.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvora.sdk.support.RgHttpClientUtil;

import java.util.HashMap;

public class RgReportRoleInfoTask extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String mRoleName;
    private String mServerName;
    
    private boolean mIsStopped = false;
    public RgReportRoleInfoTask(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold at least two values, role name first and server name second; fewer
        // throws ArrayIndexOutOfBoundsException.
        mRoleName = params[0];
        mServerName = params[1];
        HashMap<String, String> map = RgSdkProtocol.wrapRoleInfo(mContext, mRoleName, mServerName);
        try {
            return RgHttpClientUtil.post("http://sdk.gameportal.example/index.php/user_center/save_role_info", map);
        } catch (RgSdkException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mIsStopped) {
            return;
        }
    }
    
    public void setIsStopped(boolean isStopped) {
        mIsStopped = isStopped;
    }
    
    public boolean isStopped() {
        return mIsStopped;
    }

    protected void onCancelled() {
        super.onCancelled();
    }
}
