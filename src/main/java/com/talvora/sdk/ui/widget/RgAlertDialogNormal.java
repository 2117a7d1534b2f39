/*
 * Shows a dialog with a prompt, a message and cancel and confirm buttons, built from the
 * rg_dialog_normal layout. The setters only store text and listeners in fields. onCreate, which
 * the dialog runs once when it is first shown or created, inflates the layout, and initView then
 * copies the stored values onto the views. Values therefore have to be set before the first show;
 * later setter calls never reach the views. createInstance makes one in that order.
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
 * 一般对话框(包含提示 确认 取消)
 */
public class RgAlertDialogNormal extends AlertDialog {
	private TextView mPromptText;
	private TextView mMsgText;
	private TextView mCancelBtn;
	private TextView mConfirmBtn;
	private String mMsg;
	private String mPrompt;
	private View.OnClickListener mConfirmListener;
	private View.OnClickListener mCancelListener;
	private String mConfirmText;
	private String mCancelText;
	private RgUtils rgUtils = null;
	private View myView;

	/**
	 * All three constructors pass their arguments to AlertDialog unchanged and only differ in
	 * which super constructor they use.
	 */
	public RgAlertDialogNormal(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		rgUtils = new RgUtils();
	}

	public RgAlertDialogNormal(Context context, int theme) {
		super(context, theme);
		rgUtils = new RgUtils();
	}

	public RgAlertDialogNormal(Context context) {
		super(context);
		rgUtils = new RgUtils();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the instance made in the constructor; either one serves the lookups below.
		rgUtils = new RgUtils();
		// 加载dialog 布局文件以及初始化
		myView = rgUtils.getViewWithLayout(getContext(),"rg_dialog_normal");
		setContentView(myView);
		// initView must follow the assignment of myView, because every id lookup searches inside
		// that view.
		initView();
	}

	private void initView() {
		mPromptText = (TextView) rgUtils.getViewWithID(getContext(),"tv_prompt", myView);
		mMsgText = (TextView) rgUtils.getViewWithID(getContext(),"tv_msg", myView);
		mCancelBtn = (TextView) rgUtils.getViewWithID(getContext(),"tv_cancel", myView);
		mConfirmBtn = (TextView) rgUtils.getViewWithID(getContext(),"tv_confirm", myView);

		// 设置显示内容
		if (mPrompt != null)
			mPromptText.setText(mPrompt);
		// A null field leaves the layout's own text in place, and the button labels below follow
		// the same rule.
		if (mMsg != null)
			mMsgText.setText(mMsg);
		if (mCancelText != null)
			mCancelBtn.setText(mCancelText);
		if (mConfirmText != null)
			mConfirmBtn.setText(mConfirmText);

		// 设置按钮点击事件
		if (mCancelListener != null)
			mCancelBtn.setOnClickListener(mCancelListener);
		else {
			// With no cancel listener supplied, the cancel button falls back to dismissing the
			// dialog.
			mCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RgAlertDialogNormal.this.dismiss();
				}
			});
		}
		// Confirm has no default handler, so without a listener a tap on it does nothing and the
		// dialog stays open. A supplied listener has to dismiss the dialog itself if it should
		// close.
		if (mConfirmListener != null)
			mConfirmBtn.setOnClickListener(mConfirmListener);

		// A touch outside the dialog cancels it, which also calls any OnCancelListener given to
		// the three-argument constructor.
		setCanceledOnTouchOutside(true);
	}

	/**
	 * The string is resolved at call time through the dialog's context. An unknown id throws
	 * Resources.NotFoundException here rather than later in onCreate.
	 */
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

	/**
	 * This only stores the listener; it reaches the button in initView, so a call made after the
	 * first show has no effect.
	 */
	public void setConfirmClickListener(View.OnClickListener listener) {
		mConfirmListener = listener;
	}

	public void setCancelClickListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}

	public void setCancelText(int cancelTextId) {
		mCancelText = getContext().getResources().getString(cancelTextId);
	}

	public void setConfirmText(int confirmTextId) {
		mConfirmText = getContext().getResources().getString(confirmTextId);
	}

	public void setCancelText(String cancelText) {
		mCancelText = cancelText;
	}

	public void setConfirmText(String confirmText) {
		mConfirmText = confirmText;
	}

	/**
	 * The prompt and message are stored as given, so null keeps the layout text. Button labels are
	 * set only when non-empty. For example, createInstance(ctx, "Tip", "Quit?", "", "OK", l) keeps
	 * the layout's cancel label and shows "OK" on confirm.
	 */
	public static RgAlertDialogNormal createInstance(Context context,
			String prompt, String msg, String cancelText, String confirmText,
			View.OnClickListener onConfirmListener) {
		RgAlertDialogNormal dialog = new RgAlertDialogNormal(context);
		dialog.setPrompt(prompt);
		dialog.setMsg(msg);
		if (!TextUtils.isEmpty(cancelText))
			dialog.setCancelText(cancelText);
		if (!TextUtils.isEmpty(confirmText))
			dialog.setConfirmText(confirmText);
		dialog.setConfirmClickListener(onConfirmListener);
		return dialog;
	}

}
