/*
 * Builds the account page: the stored username, plus entries to switch account, change password,
 * and open the message and pay-record web pages. Each page opens through
 * RgWebViewActivity.startSelf. The root view is cached through RgBaseFragment, so initView runs
 * only when no cached view exists. The message red dot therefore shows the new-message flag as it
 * was when the view was first built. Switching account asks for confirmation, then logs out
 * through RgSdkCore and finishes the host activity.
 */
package com.talvora.sdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvora.sdk.RgSdkCore;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.RgModifyPasswordActivity;
import com.talvora.sdk.ui.RgWebViewActivity;
import com.talvora.sdk.ui.widget.RgAlertDialogNormal;

public class RgAccountFragment extends RgBaseFragment {

	private Activity activity;
	private RgUtils rgUtils = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the message-flag check, the drawable lookup, and finishing the host after
		// logout.
		this.activity = activity;
		rgUtils = new RgUtils();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached root is returned as is, so the username, listeners and red dot set in initView
		// are not refreshed.
		View view = getRootViewByCache();
		if (view == null) {
			// The layout id is resolved by name at runtime and inflated without a parent.
			view = inflater.inflate(rgUtils.getResidWithLayout(getActivity(), "rg_account_fragment"), null);
			initView(view);
			cacheRootView(view);
		}

		return view;
	}

	private void initView(View view) {
		TextView tv_username = (TextView) rgUtils.getViewWithID(getActivity(), "tv_username", view);
		tv_username.setText(RgSdkData.getUsername(getActivity()));

		TextView tv_switchAccount = (TextView) rgUtils.getViewWithID(getActivity(), "tv_switchAccount", view);
		tv_switchAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAccount();
			}
		});

		TextView tv_modifyPwd = (TextView) rgUtils.getViewWithID(getActivity(), "tv_modifyPwd", view);
		tv_modifyPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RgModifyPasswordActivity.class);
				// The fragment's activity context is used with NEW_TASK, matching how startSelf
				// launches its pages.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
		});

		TextView tv_myMsg = (TextView) rgUtils.getViewWithID(getActivity(), "tv_myMsg", view);
		if (RgSdkData.hasNewMessage(activity)) {
			Drawable redDot = getResources().getDrawable(
					rgUtils.getResidWithDrawable(activity, "rg_my_message_icon_reddot"));
			// setCompoundDrawables draws with the drawable's own bounds, so without setting them
			// here the red dot would be drawn with empty bounds.
			redDot.setBounds(0, 0, redDot.getMinimumWidth(), redDot.getMinimumHeight());
			tv_myMsg.setCompoundDrawables(redDot, null, null, null);
		}
		tv_myMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening this exact URL makes RgWebViewActivity clear the new-message flag.
				RgWebViewActivity.startSelf(getActivity(), "我的消息", "https://203.0.113.10/mqyx/www/message.html");
			}
		});

		TextView tv_payRecord = (TextView) rgUtils.getViewWithID(getActivity(), "tv_payRecord", view);
		tv_payRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RgWebViewActivity.startSelf(getActivity(), "充值记录", "https://203.0.113.10/mqyx/www/user_pay_log.html");
			}
		});
	}

	private void switchAccount() {
		// The dialog is created with no listener; the confirm action is attached afterwards
		// because it must reference the final dialog variable.
		final RgAlertDialogNormal dialog = RgAlertDialogNormal.createInstance(getActivity(), "提示", "切换账号需要重启游戏，是否确定？", "",
				"重启游戏", null);
		View.OnClickListener onConfirmL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the host activity is finished.
				dialog.dismiss();
				RgSdkCore.getInstance().doSdkLogout();
				activity.finish();
			}
		};

		dialog.setConfirmClickListener(onConfirmL);
		dialog.show();
	}

	/**
	 * These lifecycle overrides only delegate to the base class.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
