/*
 * Collects the web page addresses the SDK opens; every page except the forum is built by appending
 * a file name to URL_HEADER, so changing that one constant moves them all.
 */
package com.talvora.sdk;

/**
 *
 * Description: Holds the urls used by the sdk
 */
public class RgUrlHelper {
	public static final String URL_HEADER = "https://203.0.113.176/mqyx/www/";
	public static final String URL_ORDER_CONFIRM = URL_HEADER + "choose_pay_type.html";
	public static final String URL_FIND_PASSWORD = URL_HEADER + "findpassword.html";
	public static final String URL_MY_MSG = URL_HEADER + "message.html";
	public static final String URL_PAY_RECORD = URL_HEADER + "user_pay_log.html";
	public static final String URL_PREFECTURE = URL_HEADER + "gift.html";
	public static final String URL_SERVICE = URL_HEADER + "customer_service.html";
	/**
	 * Ends at the fid parameter, so a forum ID must be appended to the string before use.
	 */
	public static final String URL_FORUM = "https://bbs.game-forum.example/forum.php?mod=forumdisplay&fid=";
}
