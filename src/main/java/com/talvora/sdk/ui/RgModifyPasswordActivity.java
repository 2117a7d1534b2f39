/*
 * Changes the logged-in user's password. The old password, new password and its repeat are
 * validated on the device before RgModifyPasswordTask sends them with the stored username. On
 * success the activity closes and the SDK logs the user out, so they must sign in again. Known
 * failure codes show a message in tv_prompt, and a checkbox switches all three fields between
 * masked and plain text.
 */
package com.talvora.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.sdk.RgInternalCode;
import com.talvora.sdk.RgModifyPasswordTask;
import com.talvora.sdk.RgSdkCore;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.widget.RgWebviewProgressBar;

public class RgModifyPasswordActivity extends Activity {
	private EditText et_oldPwd;
	private EditText et_newPwd;
	private EditText et_newPwdRepeat;
	private TextView tv_prompt;
	private RgWebviewProgressBar mProgressBar;

	private RgUtils rgUtils = null;
	private View myView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rgUtils = new RgUtils();
		myView = rgUtils.getViewWithLayout(this,"rg_modify_pwd");
		setContentView(myView);
		initView();
	}

	private void initView() {
		mProgressBar = (RgWebviewProgressBar) rgUtils.getViewWithID(this,"progressBar", myView);
		TextView tv_title = (TextView)  rgUtils.getViewWithID(this,"tv_title", myView);
		tv_title.setText("修改密码");

		ImageView iv_goback = (ImageView)  rgUtils.getViewWithID(this,"iv_goback", myView);
		iv_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_prompt = (TextView)  rgUtils.getViewWithID(this,"tv_prompt", myView);
		et_oldPwd = (EditText)  rgUtils.getViewWithID(this,"et_oldPwd", myView);
		et_newPwd = (EditText)  rgUtils.getViewWithID(this,"et_newPwd", myView);
		et_newPwdRepeat = (EditText)  rgUtils.getViewWithID(this,"et_newPwdRepeat", myView);
		CheckBox cb_showPwd = (CheckBox)  rgUtils.getViewWithID(this,"cb_showPwd", myView);
		cb_showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					//显示明文
					et_oldPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					et_newPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					et_newPwdRepeat.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					// Moves the cursor to the end of only the focused field's text after the
					// transformation changes.
					if(et_oldPwd.hasFocus()) {
						et_oldPwd.setSelection(et_oldPwd.getEditableText().length());
					} else if (et_newPwd.hasFocus()) {
						et_newPwd.setSelection(et_newPwd.getEditableText().length());
					} else if(et_newPwdRepeat.hasFocus()) {
						et_newPwdRepeat.setSelection(et_newPwdRepeat.getEditableText().length());
					}
				} else {
					//显示密文
					et_oldPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					et_newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					et_newPwdRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
					if(et_oldPwd.hasFocus()) {
						et_oldPwd.setSelection(et_oldPwd.getEditableText().length());
					} else if (et_newPwd.hasFocus()) {
						et_newPwd.setSelection(et_newPwd.getEditableText().length());
					} else if(et_newPwdRepeat.hasFocus()) {
						et_newPwdRepeat.setSelection(et_newPwdRepeat.getEditableText().length());
					}
				}
			}
		});
		Button btn_modify = (Button)  rgUtils.getViewWithID(this,"btn_modify", myView);
		btn_modify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any earlier message so a new attempt does not show a stale error.
				tv_prompt.setText("");
				String oldPwd = et_oldPwd.getEditableText().toString();
				String newPwd = et_newPwd.getEditableText().toString();
				String newPwdRepeat = et_newPwdRepeat.getEditableText().toString();
				if(checkModifyInput(oldPwd, newPwd, newPwdRepeat)) {
					// The progress bar stays visible until the task callback hides it, whatever
					// code comes back.
					mProgressBar.setVisibility(View.VISIBLE);
					new RgModifyPasswordTask(RgModifyPasswordActivity.this, new RgAccountActivity.OnAccountCallback(){

						@Override
						public void onTaskFinish(int code) {
							mProgressBar.setVisibility(View.GONE);
							switch(code){
							case RgInternalCode.SUCCESS:
								//密码修改成功，提示用户重新登陆
								Toast.makeText(RgModifyPasswordActivity.this, "密码修改成功，请重新登陆！", Toast.LENGTH_SHORT).show();
								// The activity finishes before logout is requested, so this screen
								// does not stay on the stack over the login flow.
								finish();
								RgSdkCore.getInstance().doSdkLogout();
								break;
							case RgInternalCode.USERNAME_OR_PASSWORD_ERROR:
								tv_prompt.setText("密码修改失败，原密码错误");
								break;
							case RgInternalCode.NETWORK_ERROR:
								tv_prompt.setText("网络异常，请稍候再试");
								// Codes other than these three only hide the progress bar, and
								// tv_prompt stays empty after the clear at the start of the click.
								break;
							}
						}}).execute(RgSdkData.getUsername(RgModifyPasswordActivity.this), oldPwd, newPwd);
				}
			}
		});
	}
	
	/**
	 * Checks rules in a fixed order and reports only the first failure in tv_prompt. Example: old
	 * "abc123", new "abc 12" is 6 characters, so it passes the length check and then fails at the
	 * space. Old "abc123" with new and repeat both "abc123" passes every check until the last one,
	 * which rejects it for being the same as the old password.
	 */
	private boolean checkModifyInput(String oldPwd, String newPwd, String newPwdRepeat) {
		if (TextUtils.isEmpty(oldPwd)) {
			tv_prompt.setText("请输入原密码");
			return false;
		} 
		if (TextUtils.isEmpty(newPwd)) {
			tv_prompt.setText("请输入新密码");
			return false;
		} else {
			int newPwdLength = newPwd.length();
			// Length counts UTF-16 chars. The accepted range is 6 to 18 inclusive.
			if (newPwdLength < 6 || newPwdLength > 18) {
				tv_prompt.setText("新密码必须为6-18位字符");
				return false;
			}
			for (int i = 0; i < newPwdLength; i++) {
				char c = newPwd.charAt(i);
				// The space is checked before the letter/digit test, so a space gets its own
				// message.
				if (c == ' ') {
					tv_prompt.setText("新密码不能包含空格");
					return false;
				} else if (!RgUtils.isDigit(c) && !RgUtils.isLetter(c)) {
					tv_prompt.setText("新密码必须为字母和数字");
					return false;
				}
			}
		}
		if (TextUtils.isEmpty(newPwdRepeat)) {
			tv_prompt.setText("请重复输入新密码");
			return false;
		} else {
			if (!newPwd.equals(newPwdRepeat)) {
				tv_prompt.setText("两次输入的新密码不一致");
				return false;
			}
		}
		// Runs only after the new password has passed every other check, so it is compared as
		// entered.
		if (newPwd.equals(oldPwd)) {
			tv_prompt.setText("新密码不能跟原密码相同");
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
