package com.talvora.sdk;

import android.util.Log;

import java.io.Serializable;

public class RgBuyInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mItemName;
	private String mMerchID;
	private String mOrderID;
	private String mGameName = "";
	private String mEncString;
	private String mNoticeUrl = "";
	private int mCredit = -1;
	private String mNote = "";
	private int mExchangeRate;
	
	public RgBuyInfo(String mOrderID, String mItemName, int price) {
	 this.mOrderID= mOrderID;
	 this.mItemName = mItemName;
	 this.mCredit = price;
	}
	public String getItemName(){
	    Log.i("", " getmExchangeRate mItemName = "+mItemName);

		return mItemName;
	}
	public void setItemName(String mItemName) {
		this.mItemName = mItemName;
	}
	public void setMerchID(String mMerchID) {
		this.mMerchID = mMerchID;
	}
	public String getMerchID(){
		return mMerchID;
	}

	public void setOrderID(String mOrderID) {
		this.mOrderID = mOrderID;
	}
	
	public String getOrderID() {
		return mOrderID;
	}

	/**
	 * 设置游戏名称
	 */
	public void setMerName(String name) {
		mGameName = name;
	}
	
	public String getMerName() {
		return mGameName;
	}
	
	/** 设置签名信息 **/
	public void setEncString(String mEncString) {
		this.mEncString = mEncString;
	}
	
	public String getEncString() {
		return mEncString;
	}

	/**设置回调通知地址 */
	public void setNoticeUrl(String mNoticeUrl) {
		this.mNoticeUrl = mNoticeUrl;
	}
	
	public String getNoticeUrl() {
		return mNoticeUrl;
	}
	
	/**设置支付金额*/
	public void setCredit(int mCredit) {
		this.mCredit = mCredit;
	}
    
	public float getCredit() {
		return mCredit;
	}

	public int getExchangeRate() {
		Log.i("", " getmExchangeRate mExchangeRate = "+mExchangeRate);

		return mExchangeRate;
	}
	public void setExchangeRate(int rate) {
		mExchangeRate = rate;
		Log.i("", " setmExchangeRate this.mExchangeRate = "+mExchangeRate);

	}
	public String getNote() {
		Log.i("", " getmExchangeRate mNote = "+mNote);

		return mNote;
	}
	public void setNote(String note) {
		mNote = note;
	}
}
