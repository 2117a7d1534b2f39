/*
 * Behaves as a plain EditText; only the constructor used for inflating from XML layouts is
 * provided.
 */
package com.talvora.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 注册页的输入框
 */
public class RgEditTextWithDel extends EditText {

	public RgEditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
