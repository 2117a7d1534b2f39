/*
 * Runs one full game session end to end on Robolectric: a GameActivity whose onCreate starts the
 * SDK and asks for a login, then registration, the float window and a payment. Results are
 * printed, not asserted, and system properties can replace the account, password and order
 * details. The finally block always shuts down the SDK and both servers, even when a step throws.
 */
package com.talvora.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvora.sdk.ui.RgAccountActivity;
import com.talvora.sdk.ui.RgPayActivity;
import com.talvora.stubs.AccountServer;
import com.talvora.stubs.MessageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The example game: it plays the game's part (RgCommplatform) and Android's part (starting the
 * activities that the SDK starts) on the Robolectric device, against the stand-ins from stubs/.
 * Run: mvn -B test -Dtest=ExampleGame [-Daccount=.. -Dpassword=.. -DorderId=.. -DitemName=.. -Dprice=..]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/** The game's activity: it starts the SDK and asks for a login. */
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RgCommplatform.rgInit(this, new RgAppInfo("1001", "example-key", RgAppInfo.FORUM_ID_DEFAULT),
					code -> System.out.println("init code: " + code));
			RgCommplatform.addOnLogoutListener(() -> System.out.println("logged out"));
			RgCommplatform.rgLogin(code -> System.out.println("login code: " + code));
		}
	}

	@Test
	public void play() throws Exception {
		AccountServer accounts = new AccountServer(RgSdkProtocol.PORT);
		MessageServer messages = new MessageServer();
		// The message server acts as the HTTP proxy, so the SDK's plain HTTP requests reach it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(messages.getPort()));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866000000000001");
		try {
			// setup() takes the activity through create, start and resume, so by the next line the
			// rgLogin call in onCreate has already started the login page.
			GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			RgAccountActivity login = RgTestBase.startNext(game, RgAccountActivity.class);
			// The first click on btn_register only switches the page to registering. The second
			// click, after the fields are typed, submits the form.
			RgTestBase.click(login, "btn_register");
			RgTestBase.type(login, "et_username", System.getProperty("account", "player001"));
			RgTestBase.type(login, "et_password", System.getProperty("password", "secret123"));
			RgTestBase.click(login, "btn_register");
			// The wait ends either when the page closes after success or when a prompt appears, so
			// a failed registration is printed instead of waited on.
			RgTestBase.idleUntil(() -> login.isFinishing() || !RgTestBase.text(login, "tv_prompt").isEmpty());
			if (!login.isFinishing()) {
				System.out.println("register page says: " + RgTestBase.text(login, "tv_prompt"));
			}
			// Runs any callbacks still queued on the main looper before the session is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("session: " + RgCommplatform.getSession(game));

			RgCommplatform.showFloatWindow(game);
			// The float icon is found by scanning every view that the window manager shadow holds
			// and picking the ImageViews.
			for (View window : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
				if (window instanceof ImageView) {
					WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
					System.out.println("float window: " + window.getClass().getSimpleName() + " at x=" + at.x + " y=" + at.y);
				}
			}

			// The price goes through Integer.parseInt, so a non-numeric -Dprice fails the test
			// here.
			RgCommplatform.rgPayAsyn(new RgBuyInfo(System.getProperty("orderId", "order-0001"),
					System.getProperty("itemName", "100 gold"), Integer.parseInt(System.getProperty("price", "600"))),
					code -> System.out.println("pay code: " + code));
			RgPayActivity pay = RgTestBase.startNext(game, RgPayActivity.class);
			System.out.println("order JSON: " + RgTestBase.jsGameCenter(pay).getOrderInfo());
			// Backs out of the pay page; the idle that follows runs whatever the key press posted.
			pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// rgDestory is called while both servers are still running.
			RgCommplatform.rgDestory();
			accounts.stop();
			messages.stop();
		}
	}
}
