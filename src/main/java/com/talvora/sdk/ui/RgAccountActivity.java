/*
 * Runs the SDK's account flow in one Activity by swapping between three content views: auto-login,
 * login and register. mPage records which view is showing. onCreate chooses auto-login when a
 * username and password are saved and the user has not logged out. Auto-login posts a delayed
 * handler message, and that message starts RgLoginTask. The manual login and register buttons
 * start RgLoginTask or RgRegisterTask directly, and each task reports back through its own
 * OnAccountCallback. Success clears the logout flag, finishes the Activity and reports
 * LOGIN_SUCCESS to RgSdkCore. cancelLogin removes the pending message and stops the login task; it
 * runs on account switch and in onDestroy.
 */
package com.talvora.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.sdk.RgConstant;
import com.talvora.sdk.RgInternalCode;
import com.talvora.sdk.RgLoginTask;
import com.talvora.sdk.RgRegisterTask;
import com.talvora.sdk.RgSdkCore;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.widget.RgEditTextWithDel;

public class RgAccountActivity extends Activity {

	/**
	 * Receives the outcome of a login or register task as an RgInternalCode value such as SUCCESS
	 * or NETWORK_ERROR.
	 */
	public interface OnAccountCallback {
		void onTaskFinish(int code);
	}

	/**
	 * Message codes for mMainHandler; only WHAT_DO_AUTO_LOGIN is handled in the code shown.
	 */
	public static final int WHAT_LOGIN_FINISHED = 1;
	public static final int WHAT_REGISTER_FINISHED = 2;
	public static final int WHAT_DO_AUTO_LOGIN = 3;

	/**
	 * Values for mPage, which onKeyDown and the callbacks check before acting.
	 */
	private static final int PAGE_LOGIN = 1;
	private static final int PAGE_REGISTOR = 2;
	private static final int PAGE_AUTO_LOGIN = 3;
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	private EditText mLoginUsername;
	private EditText mLoginPassword;
	private TextView mLoginPrompt;

	private RgEditTextWithDel mRegisterUsername;
	private RgEditTextWithDel mRegisterPassword;
	private TextView mRegisterPrompt;

	private RgUtils rgUtils = null;

	private TextView mAutoUsername;

	/**
	 * -1 means no page has been built yet.
	 */
	private int mPage = -1;

	private ProgressDialog mProgressDialog;
	/**
	 * Kept so cancelLogin can stop an in-flight login; the register task is not kept.
	 */
	private RgLoginTask mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rgUtils = new RgUtils();
		// mPage is initialised to -1 and nothing sets it before onCreate, so this branch runs on
		// every creation.
		if (mPage == -1) {
			String username = RgSdkData.getUsername(this);
			String password = RgSdkData.getPassword(this);
			// Any one condition is enough to show the manual login view. For example, a saved
			// username with an empty password opens login with only the username prefilled.
			if (RgSdkData.isLogout(this) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				initLoginView(username, password);
			} else {
				initAutoLoginView(username, password);
			}
		}
	}

	private void initAutoLoginView(final String username, final String password) {
		mPage = PAGE_AUTO_LOGIN;
		View myView = rgUtils.getViewWithLayout(RgAccountActivity.this,
				"rg_auto_login");
		this.setContentView(myView);
		mAutoUsername = (TextView) rgUtils.getViewWithID(RgAccountActivity.this,
				"tv_username", myView);
		mAutoUsername.setText(username);
		ImageView iv_switchAccount = (ImageView) rgUtils.getViewWithID(
				RgAccountActivity.this, "iv_switchAccount", myView);
		iv_switchAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the delayed auto-login message and stops any running task before
				// switching to the login view, so no login runs in the background.
				cancelLogin();
				initLoginView(username, password);
			}

		});
		Message msg = Message.obtain();
		msg.what = WHAT_DO_AUTO_LOGIN;
		Bundle data = new Bundle();
		data.putString(KEY_USERNAME, username);
		data.putString(KEY_PASSWORD, password);
		msg.setData(data);
		// The one-second delay leaves time to tap switch account, which removes the message before
		// it fires.
		mMainHandler.sendMessageDelayed(msg, 1000);
	}

	private void initLoginView(String username, String password) {
		mPage = PAGE_LOGIN;
		View myView = rgUtils.getViewWithLayout(RgAccountActivity.this,
				"rg_login");
		this.setContentView(myView);
		mLoginPrompt = (TextView) rgUtils.getViewWithID(RgAccountActivity.this,
				"tv_prompt", myView);
		mLoginUsername = (EditText) rgUtils.getViewWithID(RgAccountActivity.this,
				"et_username", myView);

		// Puts the cursor at the end of the prefilled text.
		if (!TextUtils.isEmpty(username)) {
			mLoginUsername.setText(username);
			mLoginUsername.setSelection(username.length());
		}
		mLoginPassword = (EditText) rgUtils.getViewWithID(RgAccountActivity.this,
                "et_password", myView);
		if (!TextUtils.isEmpty(password)) {
			mLoginPassword.setText(password);
			mLoginPassword.setSelection(password.length());
		}
		ImageView btn_registor = (ImageView) rgUtils.getViewWithID(
				RgAccountActivity.this, "btn_register", myView);
		btn_registor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initRegisterView();
			}
		});

		TextView tv_forgotPassword = (TextView) rgUtils.getViewWithID(
				RgAccountActivity.this, "tv_forgotPassword", myView);
		tv_forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RgWebViewActivity.startSelf(RgAccountActivity.this, "忘记密码", "https://203.0.113.10/www/findpassword.html");
			}
		});

		ImageView btn_login = (ImageView) rgUtils.getViewWithID(
				RgAccountActivity.this, "btn_login", myView);
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any earlier prompt, then stops at the first empty field and shows its
				// message.
				mLoginPrompt.setText("");
				String username = mLoginUsername.getEditableText().toString();
				String password = mLoginPassword.getEditableText().toString();
				if (TextUtils.isEmpty(username)) {
					mLoginPrompt.setText("请输入账号");
					return;
				}
				if (TextUtils.isEmpty(password)) {
					mLoginPrompt.setText("请输入密码");
					return;
				}
				// The task starts before the dialog shows. mLoginCallback dismisses the dialog on
				// every result code.
				doSdkLogin(username, password, mLoginCallback);
				showProgressBarDialog();
			}
		});
	}

	private void initRegisterView() {
		mPage = PAGE_REGISTOR;
		View myView = rgUtils.getViewWithLayout(RgAccountActivity.this,
				"rg_register");
		this.setContentView(myView);
		mRegisterPrompt = (TextView) rgUtils.getViewWithID(RgAccountActivity.this,
				"tv_prompt", myView);
		mRegisterUsername = (RgEditTextWithDel) rgUtils.getViewWithID(
				RgAccountActivity.this, "et_username", myView);
		// Proposes a generated name that already satisfies checkRegisterUsernameAndPassword.
		mRegisterUsername.setText(generatorUsername());
		mRegisterPassword = (RgEditTextWithDel) rgUtils.getViewWithID(
				RgAccountActivity.this, "et_password", myView);
		ImageView iv_goback = (ImageView) rgUtils.getViewWithID(
				RgAccountActivity.this, "iv_goback", myView);
		iv_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRegisterBack();
			}
		});
		ImageView btn_registor = (ImageView) rgUtils.getViewWithID(
				RgAccountActivity.this, "btn_register", myView);
		btn_registor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRegisterPrompt.setText("");
				String username = mRegisterUsername.getEditableText().toString();
				String password = mRegisterPassword.getEditableText().toString();
				// The check writes its own prompt on failure; the task starts only when it returns
				// true.
				if (checkRegisterUsernameAndPassword(username, password)) {
					doSdkRegister(username, password, mRegisterCallback);
					showProgressBarDialog();
				}
			}
		});
	}

	/**
	 * A single dialog is created lazily and reused for later requests.
	 */
	private void showProgressBarDialog(){
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
		}
		mProgressDialog.show();
	}

	private void dismissProgressBarDialog(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops pending or running login work and closes the dialog before the window goes away.
		cancelLogin();
		dismissProgressBarDialog();
		super.onDestroy();
	}

	/**
	 * Takes the last eight digits of the current millisecond time. For example, 1712345678901
	 * gives "rg45678901", which is ten characters and starts with a letter.
	 */
	private String generatorUsername() {
		String time = System.currentTimeMillis() + "";
		return "rg" + time.substring(time.length() - 8);
	}

	/**
	 * Stops at the first rule broken and shows its message. Usernames must be 6–18 characters,
	 * start with a letter and contain only letters and digits. Passwords must be 6–18 characters
	 * of letters and digits.
	 */
	private boolean checkRegisterUsernameAndPassword(String username,
													 String password) {
		char c;
		if (TextUtils.isEmpty(username)) {
			mRegisterPrompt.setText("请输入账号！");
			return false;
		} else if (username.length() < 6 || username.length() > 18) {
			mRegisterPrompt.setText("账号必须为6-18位字符！");
			return false;
		} else {
			c = username.charAt(0);
			if (!RgUtils.isLetter(c)) {
				mRegisterPrompt.setText("账号必须以首字母开头！");
				return false;
			}
			for (int i = 1; i < username.length(); i++) {
				c = username.charAt(i);
				if (!RgUtils.isDigit(c) && !RgUtils.isLetter(c)) {
					mRegisterPrompt.setText("账号必须为字母和数字！");
					return false;
				}
			}
			if (TextUtils.isEmpty(password)) {
				mRegisterPrompt.setText("请输入密码!");
				return false;
			}
			if (password.length() < 6 || password.length() > 18) {
				mRegisterPrompt.setText("密码必须为6-18位字符!");
				return false;
			}
			for (int i = 0; i < password.length(); i++) {
				c = password.charAt(i);
				// The space check comes before the letter-or-digit check, so a space gets its own
				// message instead of the generic one.
				if (c == ' ') {
					mRegisterPrompt.setText("密码不能包含空格!");
					return false;
				}
				if (!RgUtils.isDigit(c) && !RgUtils.isLetter(c)) {
					mRegisterPrompt.setText("密码必须为字母和数字!");
					return false;
				}
			}
		}
		mRegisterPrompt.setText("");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the auto-login page, back is consumed and does nothing. On the register page, back
		// returns to the login view. Only on the login page does back get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPage != PAGE_AUTO_LOGIN) {
				if (mPage == PAGE_REGISTOR) {
					onRegisterBack();
				} else if (mPage == PAGE_LOGIN) {
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	};

	/**
	 * Rebuilds the login view with whatever was last typed there. The fields stay null until a
	 * login view has been built, and null leaves those fields blank.
	 */
	private void onRegisterBack() {
		String username = null;
		String password = null;
		if (mLoginUsername != null) {
			username = mLoginUsername.getEditableText().toString();
		}
		if (mLoginPassword != null) {
			password = mLoginPassword.getEditableText().toString();
		}
		initLoginView(username, password);
	}

	private void doSdkLogin(String username, String password,
			OnAccountCallback accountCallback) {
		mLoginTask = new RgLoginTask(this, accountCallback);
		mLoginTask.execute(username, password);
	}

	private void doSdkRegister(String username, String password,
			OnAccountCallback accountCallback) {
		RgRegisterTask registerTask = new RgRegisterTask(this, accountCallback);
		registerTask.execute(username, password);
	}

	/**
	 * hasMessages and the isStopped check keep repeated calls harmless. cancel(false) does not
	 * interrupt a request already running, so setIsStopped is the task's flag to stop.
	 */
	private void cancelLogin() {
		if (mMainHandler.hasMessages(WHAT_DO_AUTO_LOGIN)) {
			mMainHandler.removeMessages(WHAT_DO_AUTO_LOGIN);
		}
		if (mLoginTask != null && !mLoginTask.isStopped()) {
			mLoginTask.setIsStopped(true);
			mLoginTask.cancel(false);
			mLoginTask = null;
		}
	}

	/**
	 * Shows the username read from storage rather than the typed one. The Activity finishes before
	 * the login is reported to RgSdkCore.
	 */
	private void onLoginSuccess() {
		String toast = "摩奇用户：" + RgSdkData.getUsername(this) + " 登陆成功";
		Toast.makeText(RgAccountActivity.this, toast, Toast.LENGTH_SHORT).show();
		RgSdkData.saveIsLogout(this, false);
		finish();
		RgSdkCore.getInstance().reportLoginStatus(RgConstant.LOGIN_SUCCESS,"");
	}

	private void onRegisteSuccess() {
		String toast = "摩奇用户：" + RgSdkData.getUsername(this) + " 注册成功";
		Toast.makeText(RgAccountActivity.this, toast, Toast.LENGTH_SHORT).show();
		RgSdkData.saveIsLogout(this, false);
		finish();
		RgSdkCore.getInstance().reportLoginStatus(RgConstant.LOGIN_SUCCESS,"");
	}

	/**
	 * Created during Activity construction on the main thread, so messages are handled on that
	 * thread's looper.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DO_AUTO_LOGIN:
				String username = msg.getData().getString(KEY_USERNAME);
				String password = msg.getData().getString(KEY_PASSWORD);
				doSdkLogin(username, password, mAutoLoginCallback);
				break;
			}
		};
	};

	/**
	 * Acts only while the auto-login page is showing, so a result that arrives after a switch to
	 * manual login is ignored. Every failure shows a toast and falls back to the login view
	 * prefilled from storage.
	 */
	private OnAccountCallback mAutoLoginCallback = new OnAccountCallback() {
		@Override
		public void onTaskFinish(int code) {
			if (mPage == PAGE_AUTO_LOGIN) {
				switch (code) {
				case RgInternalCode.SUCCESS:
					onLoginSuccess();
					break;
				case RgInternalCode.USERNAME_OR_PASSWORD_ERROR:
					Toast.makeText(RgAccountActivity.this, "账号密码错误，请重新登陆！",
							Toast.LENGTH_SHORT).show();
					initLoginView(RgSdkData.getUsername(RgAccountActivity.this),
							RgSdkData.getPassword(RgAccountActivity.this));
					break;
				case RgInternalCode.NETWORK_ERROR:
					Toast.makeText(RgAccountActivity.this, "网络异常，请重新登陆！",
							Toast.LENGTH_SHORT).show();
					initLoginView(RgSdkData.getUsername(RgAccountActivity.this),
							RgSdkData.getPassword(RgAccountActivity.this));
					break;
				default:
					Toast.makeText(RgAccountActivity.this, "登陆失败，请重新登陆！",
							Toast.LENGTH_SHORT).show();
					initLoginView(RgSdkData.getUsername(RgAccountActivity.this),
							RgSdkData.getPassword(RgAccountActivity.this));
					break;
				}
			}
		};
	};

	/**
	 * Unlike the other callbacks, this one does not check mPage. It updates mLoginPrompt even if
	 * the register view has replaced the login view.
	 */
	private OnAccountCallback mLoginCallback = new OnAccountCallback() {

		@Override
		public void onTaskFinish(int code) {
			switch (code) {
			case RgInternalCode.SUCCESS:
				dismissProgressBarDialog();
				onLoginSuccess();
				break;
			case RgInternalCode.USERNAME_OR_PASSWORD_ERROR:
				mLoginPrompt.setText("账号或密码错误！");
				dismissProgressBarDialog();
				break;
			case RgInternalCode.NETWORK_ERROR:
				mLoginPrompt.setText("网络异常，请稍候再试");
				dismissProgressBarDialog();
				break;
			default:
				mLoginPrompt.setText("登陆失败！");
				dismissProgressBarDialog();
				break;
			}
		}
	};

	/**
	 * Results are ignored unless the register page is still showing. For example, a result that
	 * arrives after going back to login changes nothing.
	 */
	private OnAccountCallback mRegisterCallback = new OnAccountCallback() {

		@Override
		public void onTaskFinish(int code) {
			if (mPage == PAGE_REGISTOR) {
				switch (code) {
				case RgInternalCode.SUCCESS:
					dismissProgressBarDialog();
					onRegisteSuccess();
					break;
				case RgInternalCode.ACCOUNT_IS_EXIST:
					mRegisterPrompt.setText("该账号已经被使用");
					dismissProgressBarDialog();
					break;
				case RgInternalCode.NETWORK_ERROR:
					mRegisterPrompt.setText("网络异常，请稍候再试");
					dismissProgressBarDialog();
					break;
				default:
					mRegisterPrompt.setText("注册失败！");
					dismissProgressBarDialog();
					break;
				}
			}
		};
	};
}
