/*
 * Covers the user centre, RgFloatWindowActivity, and the pages it opens: tabs and pager kept in
 * step, the pay record page, switching account and the modify-password form. openCentre builds the
 * centre on a chosen tab and idles so its pages exist before they are looked up. logIn seeds both
 * the AccountServer and the SDK's saved login data, so the centre and the password change act on a
 * signed-in account. The password tests fill the form through modify and read tv_prompt, and a
 * good change is confirmed against the server's store.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgFloatWindowActivity;
import com.talvora.sdk.ui.RgModifyPasswordActivity;
import com.talvora.sdk.ui.RgWebViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12: the user centre's tabs, modify password, switch account and its web pages. */
public class RgUserCentreTest extends RgTestBase {

	/**
	 * KEY_TAG chooses the tab shown first; idling lets the pager create its fragments before
	 * pageUrl looks them up.
	 */
	private RgFloatWindowActivity openCentre(String tab) {
		Intent intent = new Intent(game, RgFloatWindowActivity.class).putExtra(RgFloatWindowActivity.KEY_TAG, tab);
		RgFloatWindowActivity centre = Robolectric.buildActivity(RgFloatWindowActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return centre;
	}

	private static String pageUrl(RgFloatWindowActivity centre, int position) {
		int pager = view(centre, "viewPager").getId();
		// Looks a page up by the tag form that FragmentPagerAdapter gives its fragments, the pager
		// id plus the position; a page not yet created gives null, and the next line then throws.
		Fragment page = centre.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
		return shadowOf(webView(page.getView())).getLastLoadedUrl();
	}

	private void logIn(String username, String password) {
		// Server and saved data must agree: the server checks the password, while the saved
		// username, login flag and session make the SDK treat the game as signed in without a real
		// login.
		accounts.addAccount(username, password);
		RgSdkData.saveUsername(game, username);
		RgSdkData.saveIsLogined(game, true);
		RgSdkData.saveSession(game, "session-1");
	}

	@Test
	public void userCentreShowsThreeTabsInStepWithThePager() {
		RgFloatWindowActivity centre = openCentre(RgFloatWindowActivity.TAG_PREFECTURE);
		TabHost tabs = (TabHost) centre.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) view(centre, "viewPager");
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals("专区", text(centre, "tv_title"));
		// The prefecture tab puts the pager on item 1, and pages 1 and 2 both have their urls
		// loaded while item 1 shows.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("https://203.0.113.10/mqyx/www/gift.html", pageUrl(centre, 1));
		assertEquals(RgUrlHelper.URL_SERVICE, pageUrl(centre, 2));

		// Choosing a tab moves the pager, and moving the pager switches the tab; either way the
		// title follows.
		tabs.setCurrentTabByTag(RgFloatWindowActivity.TAG_SERVICE);
		assertEquals("客服", text(centre, "tv_title"));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, tabs.getCurrentTab());
		assertEquals("个人中心", text(centre, "tv_title"));
	}

	@Test
	public void accountTabOpensThePayRecordPage() {
		RgFloatWindowActivity centre = openCentre(RgFloatWindowActivity.TAG_ACCOUNT);
		click(centre, "tv_payRecord");
		RgWebViewActivity web = startNext(centre, RgWebViewActivity.class);
		assertEquals("充值记录", text(web, "tv_title"));
		assertEquals("https://203.0.113.10/mqyx/www/user_pay_log.html",
				shadowOf(webView(web)).getLastLoadedUrl());
	}

	@Test
	public void switchAccountLogsOutAndClosesTheUserCentre() throws Exception {
		logIn("player06", "secret6");
		RgFloatWindowActivity centre = openCentre(RgFloatWindowActivity.TAG_ACCOUNT);
		assertEquals("player06", text(centre, "tv_username"));
		click(centre, "tv_switchAccount");
		// Switching must be confirmed in a dialog, and confirming logs out exactly once and closes
		// the centre.
		click(ShadowDialog.getLatestDialog(), "tv_confirm");

		assertEquals(1, logouts);
		assertTrue(centre.isFinishing());
		assertFalse(RgCommplatform.isLogined(game));
		assertEquals("", RgCommplatform.getSession(game));
	}

	private RgModifyPasswordActivity openModifyPassword() {
		RgFloatWindowActivity centre = openCentre(RgFloatWindowActivity.TAG_ACCOUNT);
		click(centre, "tv_modifyPwd");
		RgModifyPasswordActivity page = startNext(centre, RgModifyPasswordActivity.class);
		assertEquals("修改密码", text(page, "tv_title"));
		return page;
	}

	private static void modify(RgModifyPasswordActivity page, String oldPwd, String newPwd, String repeat) {
		type(page, "et_oldPwd", oldPwd);
		type(page, "et_newPwd", newPwd);
		type(page, "et_newPwdRepeat", repeat);
		click(page, "btn_modify");
	}

	@Test
	public void modifyPasswordRulesGiveTheirPrompts() {
		RgModifyPasswordActivity page = openModifyPassword();
		// Each row holds the old password, the new one, the repeat and the expected prompt; every
		// row rewrites all three fields on the same page. For example, new12 has 5 characters and
		// fails the 6-18 length rule, and new#123 fails the letters-and-digits rule.
		String[][] cases = {
				{ "", "new123", "new123", "请输入原密码" },
				{ "old123", "", "", "请输入新密码" },
				{ "old123", "new12", "new12", "新密码必须为6-18位字符" },
				{ "old123", "new 123", "new 123", "新密码不能包含空格" },
				{ "old123", "new#123", "new#123", "新密码必须为字母和数字" },
				{ "old123", "new123", "", "请重复输入新密码" },
				{ "old123", "new123", "new124", "两次输入的新密码不一致" },
				{ "old123", "old123", "old123", "新密码不能跟原密码相同" } };
		for (String[] c : cases) {
			modify(page, c[0], c[1], c[2]);
			// Arrays.toString names the failing row in the assertion message.
			assertEquals(Arrays.toString(c), c[3], text(page, "tv_prompt"));
		}
	}

	@Test
	public void goodPasswordChangeLogsTheGameOut() throws Exception {
		logIn("player07", "old123");
		RgModifyPasswordActivity page = openModifyPassword();
		modify(page, "old123", "new456", "new456");
		// The change goes to the server first; the test waits for the logout that follows a
		// success.
		idleUntil(() -> logouts > 0);

		// The server now holds the new password, and the SDK is logged out with its logout flag
		// saved.
		assertEquals("new456", accounts.getPassword("player07"));
		assertEquals("密码修改成功，请重新登陆！", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		assertFalse(RgCommplatform.isLogined(game));
		assertTrue(RgSdkData.isLogout(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void wrongOldPasswordGivesItsPrompt() throws Exception {
		logIn("player07", "old123");
		RgModifyPasswordActivity page = openModifyPassword();
		modify(page, "bad123", "new456", "new456");
		// These inputs pass every local rule, so the prompt stays empty until the server's answer
		// arrives.
		idleUntil(() -> !text(page, "tv_prompt").isEmpty());

		assertEquals("密码修改失败，原密码错误", text(page, "tv_prompt"));
		// A failed change leaves the stored password as it was and causes no logout.
		assertEquals("old123", accounts.getPassword("player07"));
		assertEquals(0, logouts);
	}
}
