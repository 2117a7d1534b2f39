/*
 * Puts a draggable floating icon in an application window over an activity. The icon expands into
 * a side menu whose three entries open RgFloatWindowActivity. Touches drive its state: a tap
 * toggles the menu on the side the icon is docked to, and a drag beyond 5 px moves the window and,
 * on release, snaps it to the nearer screen edge. A 2 s timer posts to mHandler, which shrinks and
 * fades the icon after idle time, and the next touch restores it. A 10 s timer starts new-message
 * checks, and a broadcast receiver switches the icon between its plain image and its image with a
 * dot.
 */
package com.talvora.sdk.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvora.sdk.RgCheckNewMessageTask;
import com.talvora.sdk.RgMessageStatusReceiver;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.support.RgUtils;
import com.talvora.sdk.ui.RgFloatWindowActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏SDK悬浮窗口
 */

public class RgFloatWindow {

	/**
	 * One shared instance serves one activity at a time. create binds it to an activity and adds
	 * the icon window; destory saves the position and removes the windows, timers and receiver.
	 */
	private Activity mActivity;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private ImageView mFloatViewIcon;
	private View mFloatLeftContent;
	private View mFloatRightContent;
	/**
	 * This field records which screen edge the icon is docked to. It decides which side menu opens
	 * and which small image semi-hide mode uses.
	 */
	private boolean mIsAlignLeft = true;
	/**
	 * This is true while a side menu is attached; while it is true, dragging and the idle shrink
	 * are both blocked.
	 */
	private boolean mIsShowContent = false;
	private volatile boolean mIsSemiHideMode = false;
	/**
	 * This holds the time of the last release; the idle check measures 5 s from it.
	 */
	private long mFinalTouchTime = System.currentTimeMillis();
	private Timer mTimer;
	private Timer mCheckNewMsgTimer;
	private boolean mIsMoving;
	private static RgFloatWindow mFloatWindow = new RgFloatWindow();
	private static final int WHAT_CHECK_FLOAT_ICON = 1;
	private RgUtils rgUtils = null;

	private RgFloatWindow(){
		rgUtils = new RgUtils();
	}

	public static RgFloatWindow getInstance() {
		return mFloatWindow;
	}

	public void create(Activity activity) {
		mActivity = activity;
		mWindowManager = activity.getWindowManager();

		// 注册一个广播接收'登录信息改变的消息'
		mActivity.registerReceiver(mMessageStatusReceiver, new IntentFilter(RgMessageStatusReceiver.ACTION_NEWS_STATUS_CHANGED));

		/**
		 * 设置LayoutParams(悬浮窗窗口布局相关的一个类)
		 */
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.format = PixelFormat.TRANSPARENT;

		// A negative stored coordinate is replaced. x becomes 0, the left edge. y becomes 50 px
		// above mid-screen, so a height of 1920 gives 910.
		int x = RgSdkData.getFloatWindowX(mActivity);
		int y = RgSdkData.getFloatWindowY(mActivity);

		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = getScreenHeight() / 2 - 50;
		}

		// The docking side comes from x against half the width. For example, with a width of 1080,
		// x = 600 docks right.
		if (x < getScreenWidth() / 2) {
			mIsAlignLeft = true;
		} else {
			mIsAlignLeft = false;
		}
		mLayoutParams.x = x;
		mLayoutParams.y = y;

		// The root of rg_float_view has to be an ImageView for this cast to succeed.
		mFloatViewIcon = (ImageView) rgUtils.getViewWithLayout(activity, "rg_float_view");
		mWindowManager.addView(mFloatViewIcon, mLayoutParams); // 将按钮窗口添加到界面VIEW中
		// Only a touch listener is set; taps are recognised in its ACTION_UP branch rather than
		// through a click listener.
		mFloatViewIcon.setOnTouchListener(mOnTouchListener);
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(WHAT_CHECK_FLOAT_ICON);
			}
		};
		// The idle check ticks first after 2 s and then every 2 s. It posts to mHandler so that
		// the icon is changed on the handler's thread instead of the timer thread.
		mTimer.schedule(task, 2000L, 2000L);

		// 起一个定时任务检查是否有新消息
		mCheckNewMsgTimer = new Timer();
		// The first message check runs after 5 s and then every 10 s, on the timer's own thread.
		mCheckNewMsgTimer.schedule(new MyTimerTask(), 5000L, 10000L);
	}

	/**
	 * The position is saved first, so the next create restores it. This method reads mActivity and
	 * mLayoutParams, so it must follow a create and run once per create.
	 */
	public void destory() {
		RgSdkData.saveFloatWindowX(mActivity, mLayoutParams.x);
		RgSdkData.saveFloatWindowY(mActivity, mLayoutParams.y);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mCheckNewMsgTimer !=null){
			mCheckNewMsgTimer.cancel();
			mCheckNewMsgTimer = null;
		}
		if (mFloatLeftContent != null) {
			// Only attached views are removed, since a menu may already have been detached by
			// hideLeft or hideRight.
			if (mFloatLeftContent.getParent() != null) {
				mWindowManager.removeView(mFloatLeftContent);
			}
		}
		if (mFloatRightContent != null) {
			if (mFloatRightContent.getParent() != null) {
				mWindowManager.removeView(mFloatRightContent);
			}
		}
		if (mFloatViewIcon != null) {
			if (mFloatViewIcon.getParent() != null) {
				mWindowManager.removeView(mFloatViewIcon);
			}
		}
		
		mFloatRightContent = null;
		mFloatLeftContent = null;
		mFloatViewIcon = null;
		mWindowManager = null;
		// This pairs with the registerReceiver call in create on the same activity.
		mActivity.unregisterReceiver(mMessageStatusReceiver);
		mActivity = null;

	}

	public void updateWindowByMessage(boolean hasMessage){
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shrinks the icon only when idle: not already shrunk, not being dragged, menu closed,
			// and more than 5 s since the last release. With the 2 s tick this happens 5 to 7 s
			// after release. A tick queued before destory finds no icon and is ignored.
			if (msg.what == WHAT_CHECK_FLOAT_ICON && mFloatViewIcon != null && !mIsSemiHideMode
					&& !mIsMoving && !mIsShowContent) {
				long currTime = System.currentTimeMillis();
				if (currTime - mFinalTouchTime > 5000) {
					openSemiHideMode();
				}
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped entry is identified by comparing v with the views found by id in its
			// parent. An unmatched view starts the activity with no KEY_TAG.
			Intent intent = new Intent(mActivity, RgFloatWindowActivity.class);
			View rootView = (View) v.getParent();
			if(v == rgUtils.getViewWithID(mActivity, "iv_account", rootView)){
				intent.putExtra(RgFloatWindowActivity.KEY_TAG, RgFloatWindowActivity.TAG_ACCOUNT);
			}else if(v == rgUtils.getViewWithID(mActivity, "iv_service", rootView)){
				intent.putExtra(RgFloatWindowActivity.KEY_TAG, RgFloatWindowActivity.TAG_SERVICE);
			}else if(v == rgUtils.getViewWithID(mActivity, "iv_prefecture", rootView)){
				intent.putExtra(RgFloatWindowActivity.KEY_TAG, RgFloatWindowActivity.TAG_PREFECTURE);
			}
			mActivity.startActivity(intent);
			// The menu closes after each entry is opened.
			hideContent(mIsAlignLeft);
		}

	};

	/**
	 * These fields hold the raw touch point and window position at ACTION_DOWN, the base for every
	 * later move.
	 */
	private int mTouchLayoutParamX;
	private int mTouchLayoutParamY;
	private float mActionDownX;
	private float mActionDownY;
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any touch first restores the full-size, opaque icon.
				cancelSemiHideMode();
				mActionDownX = event.getRawX();
				mActionDownY = event.getRawY();
				mTouchLayoutParamX = mLayoutParams.x;
				mTouchLayoutParamY = mLayoutParams.y;
				break;
			case MotionEvent.ACTION_UP:
				mFinalTouchTime = System.currentTimeMillis();
				// A release without a drag counts as a tap and toggles the menu.
				if (!mIsMoving) {
					if (mIsShowContent) {
						hideContent(mIsAlignLeft);
					} else {
						showContent(mIsAlignLeft);
					}
				} else {
					keep2Side();
					mIsMoving = false;
				}

				return true;
			case MotionEvent.ACTION_MOVE:
				// While the menu is open, moves are consumed without dragging, so the menu stays
				// next to the icon.
				if (mIsShowContent) {
					return true;
				}
				int spaceX = (int) (event.getRawX() - mActionDownX);
				int spaceY = (int) (event.getRawY() - mActionDownY);
				// Below 5 px on both axes, the gesture stays a tap: a down at (100,200) followed
				// by a move to (104,203) does not drag. A move to (110,200) sets mIsMoving, but
				// the window only starts to follow on the next move event.
				if (!mIsMoving) {
					if (Math.abs(spaceX) <= 5 && Math.abs(spaceY) <= 5) {
						break;
					} else {
						mIsMoving = true;
						break;
					}
				}
				// The new position is the start position plus the total raw offset. For example, a
				// start at x = 0 with a finger 80 px right gives x = 80.
				mLayoutParams.x = mTouchLayoutParamX + spaceX;
				mLayoutParams.y = mTouchLayoutParamY + spaceY;
				mWindowManager.updateViewLayout(mFloatViewIcon, mLayoutParams);
				break;
			// ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. A touch elsewhere closes
			// the menu and shrinks the icon at once, without waiting for the idle timer.
			case MotionEvent.ACTION_OUTSIDE:
				hideContent(mIsAlignLeft);
				openSemiHideMode();
				break;
			}
			return true;
		}
	};

	/**
	 * The flag check makes repeated calls no-ops, so hideLeft and hideRight never run twice for
	 * one opened menu.
	 */
	private void hideContent(boolean isAlignLeft) {
		if (mIsShowContent) {
			if (isAlignLeft) {
				hideLeft();
			} else {
				hideRight();
			}
			mIsShowContent = false;
		}
	}

	private void showContent(boolean isAlignLeft) {
		if (!mIsShowContent) {
			if (isAlignLeft) {
				showLeft();
			} else {
				showRight();
			}
			mIsShowContent = true;
		}
	}

	private boolean isOnLeftArea() {
		// This compares the icon's centre with mid-screen. For example, with a width of 1080, an
		// icon of 120 and x = 400, the centre is 460, which is less than 540, so the icon is on
		// the left.
		if (mLayoutParams.x + mFloatViewIcon.getWidth() / 2 < getScreenWidth() / 2) {
			return true;
		} else {
			return false;
		}
	}

	private void keep2Side() {
		if (mIsMoving) {
			if (isOnLeftArea()) {
				mLayoutParams.x = 0;
				mIsAlignLeft = true;
			} else {
				// Snapping right puts the icon flush against the right edge; in the example above,
				// 1080 - 120 gives x = 960.
				mLayoutParams.x = getScreenWidth() - mFloatViewIcon.getWidth();
				mIsAlignLeft = false;
			}
			mIsMoving = false;
			mWindowManager.updateViewLayout(mFloatViewIcon, mLayoutParams);
		}
	}

	private void showLeft() {
		// Each menu view is inflated once and reused on later opens, with all three entries
		// sharing mOnClickListener.
		if (mFloatLeftContent == null) {
			mFloatLeftContent = rgUtils.getViewWithLayout(mActivity, "rg_float_left_content");
			ImageView iv_prefecture = (ImageView) rgUtils.getViewWithID(mActivity, "iv_prefecture", mFloatLeftContent);
			iv_prefecture.setOnClickListener(mOnClickListener);
			ImageView iv_account = (ImageView) rgUtils.getViewWithID(mActivity, "iv_account", mFloatLeftContent);
			iv_account.setOnClickListener(mOnClickListener);
			ImageView iv_service = (ImageView) rgUtils.getViewWithID(mActivity, "iv_service", mFloatLeftContent);
			iv_service.setOnClickListener(mOnClickListener);
		}

		if (mIsAlignLeft) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			params.gravity = Gravity.LEFT | Gravity.TOP;
			// The left menu sits just to the right of the icon, at the icon's current y.
			params.x = mFloatViewIcon.getWidth();
			params.y = mLayoutParams.y;
			mWindowManager.addView(mFloatLeftContent, params);
			mFloatViewIcon.setSelected(true);
		}
	}

	private void hideLeft() {
		if (mIsAlignLeft) {
			if (mFloatLeftContent != null) {
				mWindowManager.removeView(mFloatLeftContent);
			}
			mFloatViewIcon.setSelected(false);
		}
	}

	private void showRight() {
		if (mFloatRightContent == null) {
			mFloatRightContent = rgUtils.getViewWithLayout(mActivity, "rg_float_right_content");
			ImageView iv_prefecture = (ImageView) rgUtils.getViewWithID(mActivity, "iv_prefecture", mFloatRightContent);
			iv_prefecture.setOnClickListener(mOnClickListener);
			ImageView iv_account = (ImageView) rgUtils.getViewWithID(mActivity, "iv_account", mFloatRightContent);
			iv_account.setOnClickListener(mOnClickListener);
			ImageView iv_service = (ImageView) rgUtils.getViewWithID(mActivity, "iv_service", mFloatRightContent);
			iv_service.setOnClickListener(mOnClickListener);
		}

		if (!mIsAlignLeft) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			// RIGHT gravity measures x from the right edge, so x equal to the icon width places
			// the menu just left of the docked icon.
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			params.x = mFloatViewIcon.getWidth();
			params.y = mLayoutParams.y;
			mWindowManager.addView(mFloatRightContent, params);
			mFloatViewIcon.setSelected(true);
		}
	}

	private void hideRight() {
		if (!mIsAlignLeft) {
			if (mFloatRightContent != null) {
				mWindowManager.removeView(mFloatRightContent);
			}
			mFloatViewIcon.setSelected(false);
		}
	}

	private void cancelSemiHideMode() {
		// Restoring picks the image with a dot when a message is pending. Resetting
		// mFinalTouchTime makes the idle shrink wait a full 5 s again.
		if (mIsSemiHideMode) {
			mIsSemiHideMode = false;
			mFinalTouchTime = System.currentTimeMillis();

			if(RgSdkData.hasNewMessage(mActivity)){
				mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_icon_selector_dot"));
			}else{
				mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_icon_selector"));
			}

			// 0xFF makes the icon fully opaque again.
			mFloatViewIcon.setAlpha(0xFF);
		}
	}

	private void openSemiHideMode() {
		mIsSemiHideMode = true;
		if (mIsAlignLeft) {
			mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_small_left"));
		} else {
			mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_small_right"));
			@SuppressWarnings("deprecation")
			int width = mWindowManager.getDefaultDisplay().getWidth();
			// On the right side the window moves so that the narrower small image stays flush with
			// the right edge. On the left side, x = 0 already fits.
			mLayoutParams.x = width - mFloatViewIcon.getDrawable().getIntrinsicWidth();
			mWindowManager.updateViewLayout(mFloatViewIcon, mLayoutParams);
		}
		// 0x64 is 100 of 255, leaving the shrunk icon about 40% opaque.
		mFloatViewIcon.setAlpha(0x64);
	}

	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
		return mWindowManager.getDefaultDisplay().getWidth();
	}

	@SuppressWarnings("deprecation")
	private int getScreenHeight() {
		return mWindowManager.getDefaultDisplay().getHeight();
	}

	/**
	 * 定时任务类(每隔10秒去检查是否有新消息)
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// A check starts only when logged in and no message is already pending. It passes the
			// stored username to RgCheckNewMessageTask.
			if (RgSdkData.isLogined(mActivity)) { // 是否已经登录
				if(!RgSdkData.hasNewMessage(mActivity)){
					new RgCheckNewMessageTask(mActivity).execute(RgSdkData.getUsername(mActivity));
				}else{
					return;
				}
			} else {
				return;
			}
		}
    }

	/**
	 * 广播接收(接收登录信息改变的消息)
	 */
	private RgMessageStatusReceiver mMessageStatusReceiver = new RgMessageStatusReceiver() {
		@Override
		protected void onNoNewMsg() {
			// Status broadcasts are mapped onto the two icon images through updateFloatUI.
			updateFloatUI(false);
		}

		@Override
		protected void onHasNewMsg() {
			updateFloatUI(true);
		}
	};

	/**
	 * 根据是否有新消息来更新悬浮图标状态(hasNewMsg=true有新消息, hasNewMsg=false没有新消息)
	 */
	private void updateFloatUI(boolean hasNewMsg) {
		// The icon is null before create and after destory, and a broadcast arriving then is
		// ignored.
		if (mFloatViewIcon == null) {
			return;
		}
		if (hasNewMsg) {
			mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_icon_selector_dot"));
		} else {
			mFloatViewIcon.setImageResource(rgUtils.getResidWithDrawable(mActivity,"rg_float_icon_selector"));
		}
	}
}
