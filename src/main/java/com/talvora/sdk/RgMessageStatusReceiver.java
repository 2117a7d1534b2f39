package com.talvora.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//	******************************** 检查信息状态 广播接收器********************************

/**
 * 统计是否原来有消息未读
 *
 */
public abstract class RgMessageStatusReceiver extends BroadcastReceiver {
	
	public static final String ACTION_NEWS_STATUS_CHANGED = "com.talvora.gamecenter.LOGIN_STATUS_CHANGED";
	public static final String MESSAGE_STATUS = "LOGIN_STATUS";
	
	public static final int HAS_NEW_MESSAGE = 1;
	public static final int NO_NEW_MESSAGE = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_NEWS_STATUS_CHANGED.equals(action)){
			int msgStatus = intent.getIntExtra(MESSAGE_STATUS, NO_NEW_MESSAGE);
			if(msgStatus == HAS_NEW_MESSAGE){
				onHasNewMsg();
			}else if(msgStatus == NO_NEW_MESSAGE){
				onNoNewMsg();
			}
		}
	}
	

	protected abstract void onHasNewMsg();
	
	protected abstract void onNoNewMsg();
}
