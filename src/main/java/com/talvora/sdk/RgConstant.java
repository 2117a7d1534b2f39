package com.talvora.sdk;

public class RgConstant {
	
	public static final int INIT_SUCCESS = 1;
	public static final int INIT_FAILED = 2;

	public static final int LOGIN_FAILED = 3;
	public static final int LOGIN_SUCCESS = 4;
	public static final int LOGIN_CANCELED = 5;
	
	public static final int PAY_FAIL = 6;
	public static final int PAY_CANCEL = 7;
	public static final int PAY_SUCCESS = 8;
}
