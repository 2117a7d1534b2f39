package com.talvora.sdk;

public class RgAppInfo {
	public static final String FORUM_ID_DEFAULT = "999";	//系统默认板块
	
	private String mAppId;
	private String mAppKey;
	private String mForumId;
	
	public RgAppInfo(String appId, String appKey, String forumId) {
		mAppId = appId;
		mAppKey = appKey;
		mForumId = forumId;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public String getAppKey() {
		return mAppKey;
	}
	
	//获取论坛板块id
	public String getForumId() {
		return mForumId;
	}
}
