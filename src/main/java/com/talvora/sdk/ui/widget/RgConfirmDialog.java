/*
 * Shows a dialog with a prompt, a message and a single confirm button, built from the
 * rg_confirm_dialog layout. As in the normal dialog, the setters only fill fields, and onCreate
 * copies them onto the views through initView, so they must be set before the first show. The back
 * key and outside touches never close this dialog. Closing it is left to the confirm listener or
 * to other code calling dismiss.
 */
package com.talvora.sdk.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvora.sdk.support.RgUtils;

/**
 * 确认对话框(只包含提示 确认)
 */
public class RgConfirmDialog extends AlertDialog {
	private TextView mPromptText;
	private TextView mMsgText;
	private TextView mConfirmBtn;
	private String mMsg;
	private String mPrompt;
	private View.OnClickListener mConfirmListener;
	private String mConfirmText;
	private RgUtils rgUtils = null;
	private View myView;

	public RgConfirmDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		rgUtils = new RgUtils();
	}

	public RgConfirmDialog(Context context, int theme) {
		super(context, theme);
		rgUtils = new RgUtils();
	}

	public RgConfirmDialog(Context context) {
		super(context);
		rgUtils = new RgUtils();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This overrides any cancelable flag passed to the three-argument constructor, so the back
		// key does not close the dialog.
		setCancelable(false);
		rgUtils = new RgUtils();
		// 加载dialog 布局文件以及初始化
		myView = rgUtils.getViewWithLayout(getContext(),"rg_confirm_dialog");
		setContentView(myView);
		// initView must run after myView is assigned, because every id lookup searches inside that
		// view.
		initView();
	}

	private void initView() {
		mPromptText = (TextView) rgUtils.getViewWithID(getContext(),"tv_prompt", myView);
		mMsgText = (TextView) rgUtils.getViewWithID(getContext(),"tv_msg", myView);
		mConfirmBtn = (TextView) rgUtils.getViewWithID(getContext(),"tv_confirm", myView);

		// 设置显示内容
		if (mPrompt != null)
			mPromptText.setText(mPrompt);
		// Null fields keep the layout text, and the confirm label follows the same rule.
		if (mMsg != null)
			mMsgText.setText(mMsg);
		if (mConfirmText != null)
			mConfirmBtn.setText(mConfirmText);

		// 设置按钮点击事件
		if (mConfirmListener != null)
			mConfirmBtn.setOnClickListener(mConfirmListener);

		// Outside touches are ignored as well; together with setCancelable(false), no user gesture
		// other than the button closes the dialog.
		setCanceledOnTouchOutside(false);
	}

	public void setMsg(int msgId) {
		mMsg = getContext().getResources().getString(msgId);
	}

	public void setMsg(String msg) {
		mMsg = msg;
	}

	public void setPrompt(int promptId) {
		mPrompt = getContext().getResources().getString(promptId);
	}

	public void setPrompt(String prompt) {
		mPrompt = prompt;
	}

	public void setConfirmClickListener(View.OnClickListener listener) {
		mConfirmListener = listener;
	}

	/**
	 * The string is resolved at call time; an unknown id throws Resources.NotFoundException.
	 */
	public void setConfirmText(int confirmTextId) {
		mConfirmText = getContext().getResources().getString(confirmTextId);
	}
	public void setConfirmText(String confirmText) {
		mConfirmText = confirmText;
	}

	public static RgConfirmDialog createInstance(Context context,
			String prompt, String msg, String confirmText,
			View.OnClickListener onConfirmListener) {
		RgConfirmDialog dialog = new RgConfirmDialog(context);
		dialog.setPrompt(prompt);
		dialog.setMsg(msg);
		// An empty or null confirmText keeps the layout's own label.
		if (!TextUtils.isEmpty(confirmText))
			dialog.setConfirmText(confirmText);
		// Because the dialog cannot be cancelled, the listener is expected to dismiss it. With a
		// null listener the button does nothing.
		dialog.setConfirmClickListener(onConfirmListener);
		return dialog;
	}

}
