package com.talvora.sdk;

public class RgInternalCode {
	public static final int SUCCESS = 100;
	
	public static final int USERNAME_OR_PASSWORD_ERROR = 10002;	//用户名或密码错误
	public static final int ACCOUNT_IS_EXIST = 10003;			//账号已存在
	public static final int NETWORK_ERROR = 10004;				//网络错误
	public static final int JSON_ERROR = -1;					//json 解析错误
}
