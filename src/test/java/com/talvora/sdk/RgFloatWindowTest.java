/*
 * Tests the float icon that showFloatWindow adds as a window of its own: where it starts, opening
 * its menu with a tap, dragging and snapping to a side, shrinking when idle, removal on destroy,
 * and the new-message dot fed by the message server. Windows are read from Robolectric's window
 * manager shadow with the game's decor view taken out. Every touch is followed by idling the main
 * looper, so posted updates land before the checks.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgFloatWindowActivity;
import com.talvora.sdk.ui.RgWebViewActivity;
import com.talvora.stubs.MessageServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 7 and 8: the float window's icon, menu, drag, idle shrink and new-message dot. */
public class RgFloatWindowTest extends RgTestBase {

	/** The windows added beside the game's own. */
	private List<View> windows() {
		// The list is copied so that removing the decor view leaves the shadow's own list
		// untouched.
		List<View> views = new ArrayList<View>(
				((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews());
		views.remove(game.getWindow().getDecorView());
		return views;
	}

	private ImageView showIcon() {
		RgCommplatform.showFloatWindow(game);
		shadowOf(Looper.getMainLooper()).idle();
		return (ImageView) windows().get(0);
	}

	private static void touch(View icon, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and the meta state is 0; x and y are the
		// view-relative touch point.
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int drawable(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	private int screenWidth() {
		return game.getWindowManager().getDefaultDisplay().getWidth();
	}

	@Test
	public void showAddsTheIconAtTheLeftEdgeMidHeight() {
		ImageView icon = showIcon();
		assertEquals(1, windows().size());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
		assertEquals(0, params.x);
		// The icon starts at half the display height less 50, so a display 800 pixels high gives y
		// = 350.
		assertEquals(game.getWindowManager().getDefaultDisplay().getHeight() / 2 - 50, params.y);
	}

	@Test
	public void tapOpensTheMenuAndItsItemsOpenTheUserCentreTab() {
		ImageView icon = showIcon();
		touch(icon, MotionEvent.ACTION_DOWN, 10, 300);
		// Down and up at the same point count as a tap. A second window, the menu, appears, and
		// the icon is marked selected.
		touch(icon, MotionEvent.ACTION_UP, 10, 300);
		assertEquals(2, windows().size());
		assertTrue(icon.isSelected());

		// Choosing the service item starts RgFloatWindowActivity on its service tab and closes the
		// menu, leaving only the icon.
		click(windows().get(1), "iv_service");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(RgFloatWindowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(RgFloatWindowActivity.TAG_SERVICE, intent.getStringExtra(RgFloatWindowActivity.KEY_TAG));
		assertEquals(1, windows().size());
	}

	@Test
	public void dragSnapsToTheNearerSideShrinksWhenIdleAndDestroySavesThePlace() throws Exception {
		ImageView icon = showIcon();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
		touch(icon, MotionEvent.ACTION_DOWN, 10, 300);
		touch(icon, MotionEvent.ACTION_MOVE, 30, 300);
		touch(icon, MotionEvent.ACTION_MOVE, screenWidth() - 40, 320);
		// While dragging, x follows the finger less the 10-pixel offset of the first touch, so a
		// touch at width - 40 puts x at width - 50.
		assertEquals(screenWidth() - 50, params.x);
		touch(icon, MotionEvent.ACTION_UP, screenWidth() - 40, 320);
		// On release the icon snaps to the nearer right edge, with its right side flush with the
		// screen.
		assertEquals(screenWidth() - icon.getWidth(), params.x);
		assertEquals(1, windows().size());

		// Alpha 0x64 marks the idle shrink. The icon then swaps to the small right-side image, and
		// x is moved so that image sits flush with the edge.
		idleUntil(() -> icon.getImageAlpha() == 0x64);
		int small = game.getDrawable(drawable("rg_float_small_right")).getIntrinsicWidth();
		assertEquals(screenWidth() - small, params.x);

		// Destroy removes the icon and saves its last x and y.
		RgCommplatform.rgDestory();
		assertEquals(0, windows().size());
		assertEquals(screenWidth() - small, RgSdkData.getFloatWindowX(game));
		assertEquals(params.y, RgSdkData.getFloatWindowY(game));
	}

	@Test
	public void destroyUnregistersTheReceiverAndIgnoresTicksQueuedBeforeIt() throws Exception {
		ImageView icon = showIcon();
		// a short drag restarts the 5 s idle countdown
		touch(icon, MotionEvent.ACTION_DOWN, 10, 300);
		touch(icon, MotionEvent.ACTION_MOVE, 30, 300);
		touch(icon, MotionEvent.ACTION_UP, 30, 300);
		// A real sleep past the 5-second countdown lets its ticks queue before destroy. The idle
		// afterwards runs them, and none may bring the icon back or leave the login-status
		// receiver registered.
		Thread.sleep(6500);
		RgCommplatform.rgDestory();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, windows().size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.talvora.gamecenter.LOGIN_STATUS_CHANGED")).isEmpty());
	}

	@Test
	public void newerMessageTurnsTheDotOnUntilTheMessagesPageIsOpened() throws Exception {
		MessageServer messages = new MessageServer();
		// These properties send the SDK's HTTP requests through the message server, which then
		// holds one message for player05.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(messages.getPort()));
		try {
			RgSdkData.saveUsername(game, "player05");
			RgSdkData.saveIsLogined(game, true);
			messages.addMessage("player05", 1700000000L);
			ImageView icon = showIcon();
			// the menu stays open, so the icon does not shrink meanwhile
			touch(icon, MotionEvent.ACTION_DOWN, 10, 300);
			touch(icon, MotionEvent.ACTION_UP, 10, 300);

			// The dot is detected by the drawable resource the icon's image was created from.
			idleUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable("rg_float_icon_selector_dot"));
			assertTrue(RgSdkData.hasNewMessage(game));

			click(windows().get(1), "iv_account");
			RgFloatWindowActivity centre = startNext(game, RgFloatWindowActivity.class);
			shadowOf(Looper.getMainLooper()).idle();
			// The messages item in the user centre shows a left compound drawable.
			assertNotNull(((android.widget.TextView) view(centre, "tv_myMsg")).getCompoundDrawables()[0]);

			click(centre, "tv_myMsg");
			startNext(centre, RgWebViewActivity.class);
			// Opening the messages page clears the new-message flag.
			assertTrue(!RgSdkData.hasNewMessage(game));
		} finally {
			// Clearing the proxy keeps later tests from sending HTTP to the stopped server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			messages.stop();
		}
	}
}
