/*
 * Adds nothing to ProgressBar; only the constructor used for inflating from XML is provided.
 */
package com.talvora.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中的进度条
 */
public class RgWebviewProgressBar extends ProgressBar {

	public RgWebviewProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
