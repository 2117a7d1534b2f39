/*
 * Drives the SDK's payment flow on the Robolectric device. rgPayAsyn opens RgPayActivity, whose
 * page script calls JsGameCenter methods that these tests invoke directly, and gotoPayPage starts
 * RgPayDetailActivity for a result. The helpers replay by hand what Android would do between the
 * two pages: they build the started activity from its intent, hand its result code back with
 * receiveResult, and close the result dialog. Each test ends by checking payCodes, which the pay
 * callback fills, and whether the order page has finished. The main looper is idled after each
 * step because the shadow looper runs queued work only when told.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.talvora.sdk.support.RgEncryptor;
import com.talvora.sdk.ui.RgPayActivity;
import com.talvora.sdk.ui.RgPayDetailActivity;
import com.talvora.sdk.ui.widget.RgConfirmDialog;
import com.unionpay.uppay.PayActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 6: the order page, a pay type's detail page, UnionPay, and the result to the game. */
public class RgPayTest extends RgTestBase {

	/**
	 * Starts a purchase of order-7 at price 600 and builds the RgPayActivity that rgPayAsyn asked
	 * the game activity to start; every code the callback gets lands in payCodes.
	 */
	private RgPayActivity openPay() {
		RgCommplatform.rgPayAsyn(new RgBuyInfo("order-7", "gold", 600), payCodes::add);
		return startNext(game, RgPayActivity.class);
	}

	/** A JsGameCenter method that only the page's script reaches, called as the WebView bridge calls it. */
	private static void script(Object jsGameCenter, String method) throws Exception {
		// getMethod finds only a public method with no parameters, so only bridge methods of that
		// shape, such as paySuccess, can be called this way.
		java.lang.reflect.Method m = jsGameCenter.getClass().getMethod(method);
		// Without this, invoke would refuse the call whenever the object's class itself is not
		// public, even though the method is.
		m.setAccessible(true);
		m.invoke(jsGameCenter);
	}

	/** The page's gotoPayPage, then the detail page started for a result, as Android would. */
	private ShadowActivity.IntentForResult gotoPayPage(RgPayActivity pay, String type, String url) {
		jsGameCenter(pay).gotoPayPage(type, url);
		// Runs what gotoPayPage queued, so the start request is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next started-for-result entry off the shadow's queue, with its request code;
		// it is null if the page started nothing.
		return shadowOf(pay).getNextStartedActivityForResult();
	}

	private static RgPayDetailActivity start(ShadowActivity.IntentForResult started) {
		// The component is checked first, so a wrong target fails with a clear message instead of
		// building the wrong activity; setup runs create through resume, which loads the page.
		assertEquals(RgPayDetailActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(RgPayDetailActivity.class, started.intent).setup().get();
	}

	/** Hands the detail page's result back to the pay page; only the result dialog's button closes it. */
	private void finishPayment(RgPayActivity pay, ShadowActivity.IntentForResult started, Activity detail) {
		// The detail page must already have finished itself, since its result code is read from
		// its shadow.
		assertTrue(detail.isFinishing());
		// receiveResult matches the result to the earlier start by this intent; the data is null,
		// so the pay page sees only the code.
		shadowOf(pay).receiveResult(started.intent, shadowOf(detail).getResultCode(), null);
		// The pay page answers the result with an RgConfirmDialog; back is pressed first to show
		// it does not dismiss the dialog, and only the confirm click closes it, after which
		// callers wait for the pay code.
		RgConfirmDialog dialog = (RgConfirmDialog) ShadowDialog.getLatestDialog();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		click(dialog, "tv_confirm");
	}

	@Test
	public void orderPageHandsItsWebPageTheSignedOrder() throws Exception {
		RgPayActivity pay = openPay();
		// The order page loads choose_pay_type.html from its own host, which differs from the host
		// the card detail page uses in the next test.
		assertEquals("https://203.0.113.176/mqyx/www/choose_pay_type.html",
				shadowOf(webView(pay)).getLastLoadedUrl());
		assertEquals("选择充值方式", text(pay, "tv_title"));

		JSONObject order = new JSONObject(jsGameCenter(pay).getOrderInfo());
		assertEquals("1001", order.getString("MerId"));
		assertEquals("order-7", order.getString("OrderId"));
		assertEquals(600, order.getInt("Price"));
		assertEquals("gold", order.getString("ItemName"));
		// EncString must equal the MD5 of the merchant id, order id and app key joined exactly as
		// written here, so changing the field order or the key breaks it.
		assertEquals(RgEncryptor.MD5("1001" + "" + "order-7" + "app-key"), order.getString("EncString"));
	}

	@Test
	public void cardPaymentThatSucceedsReportsPaySuccess() throws Exception {
		RgPayActivity pay = openPay();
		ShadowActivity.IntentForResult started = gotoPayPage(pay, "szx", "card.html");
		// The detail page is started for PAY_RESULT_REQUEST_CODE; finishPayment later delivers the
		// result against this same start.
		assertEquals(RgPayActivity.PAY_RESULT_REQUEST_CODE, started.requestCode);
		RgPayDetailActivity detail = start(started);
		assertEquals("移动充值卡", text(detail, "tv_title"));
		// A relative url such as card.html is resolved against the SDK's web host, while the
		// UnionPay and Alipay tests pass full urls.
		assertEquals("https://203.0.113.10/mqyx/www/card.html",
				shadowOf(webView(detail)).getLastLoadedUrl());
		// The detail page has its own JsGameCenter, which still serves the same order.
		assertEquals("order-7", new JSONObject(jsGameCenter(detail).getOrderInfo()).getString("OrderId"));

		// paySuccess takes no arguments and is called by reflection, as the page script would call
		// it.
		script(jsGameCenter(detail), "paySuccess");
		finishPayment(pay, started, detail);
		// The code may come only after further queued or background work, so the test polls
		// instead of idling once.
		idleUntil(() -> !payCodes.isEmpty());
		// Exactly one PAY_SUCCESS must be reported; a repeated callback would fail the singleton
		// comparison.
		assertEquals(Collections.singletonList(RgConstant.PAY_SUCCESS), payCodes);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void backOnTheOrderPageReportsPayCancel() throws Exception {
		RgPayActivity pay = openPay();
		// Back on the order page, with no detail page open, ends the purchase as PAY_CANCEL and
		// closes the page.
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleUntil(() -> !payCodes.isEmpty());
		assertEquals(Collections.singletonList(RgConstant.PAY_CANCEL), payCodes);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void unionPayThroughThePlugInReportsPayFail() throws Exception {
		RgPayActivity pay = openPay();
		ShadowActivity.IntentForResult started = gotoPayPage(pay, "upmp", "http://pay.example/upmp.html");
		RgPayDetailActivity detail = start(started);
		// The upmp detail page hides its title bar, unlike the card page.
		assertEquals(View.GONE, view(detail, "layout_title").getVisibility());

		// UPPay passes the trade number on to UPPayAssistEx, which starts PayActivity for a result
		// with it in the tn extra.
		jsGameCenter(detail).UPPay("tn-0001", "01");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult plugIn = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("tn-0001", plugIn.intent.getStringExtra("tn"));
		// PayActivity finishes inside onCreate, so its result code and intent, carrying
		// pay_result, are ready when setup returns and are relayed to the detail page.
		PayActivity payPage = Robolectric.buildActivity(PayActivity.class, plugIn.intent).setup().get();
		shadowOf(detail).receiveResult(plugIn.intent, shadowOf(payPage).getResultCode(),
				shadowOf(payPage).getResultIntent());

		finishPayment(pay, started, detail);
		idleUntil(() -> !payCodes.isEmpty());
		// The plug-in's fail answer reaches the game as PAY_FAIL, through the detail page's result
		// and then the pay page's.
		assertEquals(Collections.singletonList(RgConstant.PAY_FAIL), payCodes);
	}

	@Test
	public void backKeyDialogOnTheDetailPageGivesUpThePayment() throws Exception {
		RgPayActivity pay = openPay();
		ShadowActivity.IntentForResult started = gotoPayPage(pay, "alipay", "http://pay.example/alipay.html");
		RgPayDetailActivity detail = start(started);
		// Back on the detail page asks for confirmation in a dialog instead of closing the page at
		// once.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您确定放弃本次支付？", text(ShadowDialog.getLatestDialog(), "tv_msg"));
		click(ShadowDialog.getLatestDialog(), "tv_confirm");

		assertTrue(detail.isFinishing());
		// Confirming finishes the detail page with PAY_CANCEL as its result code.
		assertEquals(RgConstant.PAY_CANCEL, shadowOf(detail).getResultCode());
		shadowOf(pay).receiveResult(started.intent, RgConstant.PAY_CANCEL, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancel that comes from the detail page reports nothing and leaves the order page open,
		// unlike the back key on the order page itself.
		assertTrue(payCodes.isEmpty());
		assertFalse(pay.isFinishing());
	}
}
