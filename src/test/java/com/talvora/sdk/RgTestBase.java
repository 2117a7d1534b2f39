/*
 * Gives each test a game activity on the Robolectric device, with the SDK initialised against an
 * AccountServer on the loopback port, and tears both down afterward. The order of setup matters:
 * the server is bound, permissions and a device id are granted, and only then does rgInit run with
 * app id 1001 and key app-key. SDK callbacks append to the code lists and the logout listener
 * counts logouts, which subclasses assert on. The static helpers find views by resource id name,
 * reach a page's WebView and its script bridge object, and idle the main looper after clicks.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvora.sdk.ui.widget.RgWebViewLayout;
import com.talvora.stubs.AccountServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A game on the Robolectric device: the account-server stand-in, rgInit, and Android's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class })
public abstract class RgTestBase {
	// Bound on RgSdkProtocol.PORT in startGame and closed in stopGame, so each test starts with an
	// empty account store.
	protected AccountServer accounts;
	protected Activity game;
	// Codes from each SDK callback, in arrival order; JUnit makes a new instance per test, so
	// these lists start empty every time.
	protected final List<Integer> initCodes = new ArrayList<Integer>();
	protected final List<Integer> loginCodes = new ArrayList<Integer>();
	protected final List<Integer> payCodes = new ArrayList<Integer>();
	// Counted by the listener that startGame registers.
	protected int logouts;

	@Before
	public void startGame() throws Exception {
		// If the port is still held, the constructor throws and the test fails before the SDK
		// starts; stopGame waits for the server thread so the next test can bind the port again.
		accounts = new AccountServer(RgSdkProtocol.PORT);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE);
		// A fixed device id makes whatever the SDK reads from it the same in every test.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866000000000001");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		RgCommplatform.rgInit(game, new RgAppInfo("1001", "app-key", forumId()), initCodes::add);
		RgCommplatform.addOnLogoutListener(() -> logouts++);
	}

	@After
	public void stopGame() throws Exception {
		// Teardown reverses startGame: the SDK first, then the server.
		RgCommplatform.rgDestory();
		accounts.stop();
	}

	// Subclasses override this to start the SDK with another forum id.
	protected String forumId() {
		return RgAppInfo.FORUM_ID_DEFAULT;
	}

	/** Starts the activity that the SDK last asked for, as Android would. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		// Returns and removes the next started intent, so repeated calls walk through the starts
		// in order; it is null when there is none, and the next line then throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idling and then sleeping 20 ms, about 10 seconds plus idling time,
		// before failing; each round runs anything other threads have posted to the main looper.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static View view(Object root, String idName) {
		Context app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// Activities and dialogs are searched through their own findViewById; any other root must
		// be a View, or the cast throws.
		return root instanceof Activity ? ((Activity) root).findViewById(id)
				: root instanceof android.app.Dialog ? ((android.app.Dialog) root).findViewById(id)
				: ((View) root).findViewById(id);
	}

	/** The WebView inside the page's RgWebViewLayout "webview". */
	protected static WebView webView(Object root) {
		return ((RgWebViewLayout) view(root, "webview")).getWebView();
	}

	/** The JsGameCenter object that the page's script calls. */
	protected static RgJsCallAndroid jsGameCenter(Object root) {
		// Gives the object registered on the WebView under JS_INTERFACE_TAG, or null if none is
		// registered.
		return (RgJsCallAndroid) shadowOf(webView(root)).getJavascriptInterface(RgJsCallAndroid.JS_INTERFACE_TAG);
	}

	protected static String text(Object root, String idName) {
		return ((TextView) view(root, idName)).getText().toString();
	}

	// Sets the text directly, without focus or key events, so only code that reads the view's text
	// afterward sees it.
	protected static void type(Object root, String idName, String value) {
		((TextView) view(root, idName)).setText(value);
	}

	protected static void click(Object root, String idName) {
		// performClick runs the listener at once; idling then runs what it posted to the main
		// looper.
		view(root, idName).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
