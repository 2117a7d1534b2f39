/*
 * Tests the SDK's login and registration page against the account server. Each test adds accounts
 * to the server as needed, opens the page through openLogin, and drives its fields and buttons by
 * view name. It then checks the prompts, the login codes reported and the session data saved.
 * Checks that never reach the server are read right after the click; anything that does reach it
 * waits with idleUntil.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgAccountActivity;
import com.talvora.sdk.ui.RgWebViewActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: init, login, auto-login and register against the account-server stand-in. */
public class RgAccountTest extends RgTestBase {

	private RgAccountActivity openLogin() {
		// loginCodes::add collects every code the SDK reports, so a test can assert exactly one
		// code or none.
		RgCommplatform.rgLogin(loginCodes::add);
		return startNext(game, RgAccountActivity.class);
	}

	/** A saved account and password from an earlier login, and no logout since. */
	private RgAccountActivity openAutoLogin() {
		// The account is added to the server as well as saved locally, so the auto-login made with
		// it can succeed.
		accounts.addAccount("player02", "secret2");
		RgSdkData.saveUsername(game, "player02");
		RgSdkData.savePassword(game, "secret2");
		return openLogin();
	}

	/**
	 * Fills both fields and presses login in one step; each caller decides whether to wait for the
	 * result afterwards.
	 */
	private void login(RgAccountActivity page, String username, String password) {
		type(page, "et_username", username);
		type(page, "et_password", password);
		click(page, "btn_login");
	}

	@Test
	public void initReportsSuccess() {
		// The list must hold exactly one INIT_SUCCESS, so a repeated or failing init report also
		// fails this test.
		assertEquals(Collections.singletonList(RgConstant.INIT_SUCCESS), initCodes);
	}

	@Test
	public void loginWithTheRightPasswordSavesTheSessionAndReportsSuccess() throws Exception {
		accounts.addAccount("player01", "secret1");
		RgAccountActivity page = openLogin();
		login(page, "player01", "secret1");
		// Login completes after the click returns, so the test waits for the callback before
		// checking the page and the saved data.
		idleUntil(() -> !loginCodes.isEmpty());

		assertEquals(Collections.singletonList(RgConstant.LOGIN_SUCCESS), loginCodes);
		assertTrue(page.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("player01"));
		assertTrue(RgCommplatform.isLogined(game));
		assertFalse(RgCommplatform.getSession(game).isEmpty());
		// A successful login saves the password too, which is the state openAutoLogin sets up by
		// hand.
		assertEquals("secret1", RgSdkData.getPassword(game));
	}

	@Test
	public void loginWorksWithoutChannelMetaDataOrPhonePermission() throws Exception {
		// Clearing the package's metaData and withdrawing phone-state permission makes login run
		// with neither of them available.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		accounts.addAccount("player01", "secret1");
		login(openLogin(), "player01", "secret1");
		idleUntil(() -> !loginCodes.isEmpty());
		assertEquals(Collections.singletonList(RgConstant.LOGIN_SUCCESS), loginCodes);
	}

	@Test
	public void loginPromptsForEmptyFieldsWrongPasswordAndNoServer() throws Exception {
		accounts.addAccount("player01", "secret1");
		RgAccountActivity page = openLogin();
		// Prompts for empty fields are checked straight after the click, with no wait, because no
		// request is needed to produce them.
		login(page, "", "secret1");
		assertEquals("请输入账号", text(page, "tv_prompt"));
		login(page, "player01", "");
		assertEquals("请输入密码", text(page, "tv_prompt"));

		login(page, "player01", "wrong1");
		idleUntil(() -> !text(page, "tv_prompt").isEmpty());
		assertEquals("账号或密码错误！", text(page, "tv_prompt"));

		// With the server stopped, even the correct password must end in the network prompt and
		// leave no login code and no logged-in state.
		accounts.stop();
		login(page, "player01", "secret1");
		idleUntil(() -> !text(page, "tv_prompt").isEmpty());
		assertEquals("网络异常，请稍候再试", text(page, "tv_prompt"));
		assertTrue(loginCodes.isEmpty());
		assertFalse(RgCommplatform.isLogined(game));
	}

	@Test
	public void autoLoginLogsInAfterOneSecond() throws Exception {
		RgAccountActivity page = openAutoLogin();
		// Auto-login shows the saved name and reports nothing until one second of main-looper time
		// has passed.
		assertEquals("player02", text(page, "tv_username"));
		assertTrue(loginCodes.isEmpty());

		// Moving the main looper forward one second runs the delayed login; idleUntil then waits
		// for its result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> !loginCodes.isEmpty());
		assertEquals(Collections.singletonList(RgConstant.LOGIN_SUCCESS), loginCodes);
		assertTrue(page.isFinishing());
	}

	@Test
	public void switchAccountIconCancelsAutoLoginAndShowsTheLoginPage() throws Exception {
		RgAccountActivity page = openAutoLogin();
		click(page, "iv_switchAccount");
		// Two seconds is past the one-second delay, so a login that was still pending would have
		// reported by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals("player02", text(page, "et_username"));
		assertTrue(loginCodes.isEmpty());
		assertFalse(page.isFinishing());
	}

	@Test
	public void registerSavesTheNewAccountAndReportsSuccess() throws Exception {
		RgAccountActivity page = openLogin();
		// This click fills in a generated name of "rg" followed by eight digits, for example
		// rg12345678; the click further down submits the form.
		click(page, "btn_register");
		String generated = text(page, "et_username");
		assertTrue(generated.matches("rg\\d{8}"));
		type(page, "et_password", "pass123");
		click(page, "btn_register");
		idleUntil(() -> !loginCodes.isEmpty());

		assertEquals(Collections.singletonList(RgConstant.LOGIN_SUCCESS), loginCodes);
		// The server stores the password under the generated name, and the SDK records that name
		// as the account number.
		assertEquals("pass123", accounts.getPassword(generated));
		assertEquals(generated, RgCommplatform.getAccountNo(game));
		assertTrue(RgCommplatform.isLogined(game));
	}

	@Test
	public void registerOfATakenAccountGivesItsPrompt() throws Exception {
		accounts.addAccount("taken01", "secret1");
		RgAccountActivity page = openLogin();
		click(page, "btn_register");
		type(page, "et_username", "taken01");
		type(page, "et_password", "pass123");
		click(page, "btn_register");
		idleUntil(() -> !text(page, "tv_prompt").isEmpty());
		assertEquals("该账号已经被使用", text(page, "tv_prompt"));
		assertTrue(loginCodes.isEmpty());
	}

	@Test
	public void registerRulesGiveTheirPrompts() {
		RgAccountActivity page = openLogin();
		click(page, "btn_register");
		// Each row holds the account, the password and the expected prompt, checked in order on
		// the same page. "abc12" has 5 characters, below the minimum of 6; the long password has
		// 20, above the maximum of 18.
		String[][] cases = {
				{ "", "pass123", "请输入账号！" },
				{ "abc12", "pass123", "账号必须为6-18位字符！" },
				{ "1abcdef", "pass123", "账号必须以首字母开头！" },
				{ "abc_def", "pass123", "账号必须为字母和数字！" },
				{ "abcdef", "", "请输入密码!" },
				{ "abcdef", "pass1234567890123456", "密码必须为6-18位字符!" },
				{ "abcdef", "pass 123", "密码不能包含空格!" },
				{ "abcdef", "pass#123", "密码必须为字母和数字!" } };
		for (String[] c : cases) {
			type(page, "et_username", c[0]);
			type(page, "et_password", c[1]);
			click(page, "btn_register");
			// Arrays.toString(c) names the failing row in the assertion message.
			assertEquals(Arrays.toString(c), c[2], text(page, "tv_prompt"));
		}
		// Every row was rejected on the page, so "abcdef" never reached the server and has no
		// password there.
		assertEquals(null, accounts.getPassword("abcdef"));
	}

	@Test
	public void forgotPasswordOpensItsWebPage() {
		RgAccountActivity page = openLogin();
		click(page, "tv_forgotPassword");
		RgWebViewActivity web = startNext(page, RgWebViewActivity.class);
		assertEquals("忘记密码", text(web, "tv_title"));
		// The URL checked is the last one that the WebView in the started page loaded.
		assertEquals("https://203.0.113.10/www/findpassword.html",
				shadowOf(webView(web)).getLastLoadedUrl());
	}
}
