/*
 * Finds resource ids by name and type in the app's own package, then inflates layouts or finds
 * child views with them. getIdentifier returns 0 when no resource of that name and type exists.
 */
package com.talvora.sdk.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 类描述：按名称查找资源（布局、控件id、图片）
 */
public class RgUtils {

	public int getResidWithLayout(Context context, String name) {
		return getResid(context, name, "layout");
	}

	public int getResidWithDrawable(Context context, String name) {
		return getResid(context, name, "drawable");
	}

	public View getViewWithLayout(Context context, String layoutName) {
		// The parent is null, so the inflated root gets no layout params from a container.
		return LayoutInflater.from(context).inflate(getResidWithLayout(context, layoutName), null);
	}

	public View getViewWithID(Context context, String idName, View parent) {
		return parent.findViewById(getResid(context, idName, "id"));
	}

	public static boolean isLetter(char c) {
		// Only ASCII letters count; accented letters and other scripts return false.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private int getResid(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
