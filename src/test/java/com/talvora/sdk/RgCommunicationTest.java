/*
 * Tests the SDK's server talk and the pages its scripts open. Requests and replies are framed as a
 * 10-digit zero-padded byte length followed by JSON. answerOnce and answerFrameOnce start a
 * one-connection loopback server that records the request in received and sends back a chosen
 * frame, so a test can check both what was sent and how replies, server codes, short frames and
 * refused connections turn into TransceiverException. The remaining tests cover the address from
 * the cached server list, tokens and locale, script calls on RgJsCallAndroid, session getters,
 * announcement parsing and the sdcard file.
 */
package com.talvora.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.talvora.sdk.communication.RgJSONTransceiver;
import com.talvora.sdk.communication.RgServerException;
import com.talvora.sdk.communication.RgTokens;
import com.talvora.sdk.support.RgSdcardData;
import com.talvora.sdk.support.RgSdkData;
import com.talvora.sdk.ui.RgWebViewActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 16: the transceiver, the pages that JsGameCenter opens, the session, announcements, sdcard. */
public class RgCommunicationTest extends RgTestBase {
	/** What the last one-shot server got: the whole frame as sent. */
	private CompletableFuture<String> received;

	/** A server that answers one request with the given body, framed. */
	private InetSocketAddress answerOnce(String body) throws Exception {
		// The head counts UTF-8 bytes, not characters. For example, {"CODE":100,"A":"b"} is 20
		// bytes, so the frame starts with 0000000020.
		return answerFrameOnce(String.format("%010d", body.getBytes("UTF-8").length) + body);
	}

	/** A server that answers one request with the given frame as it stands, then hangs up. */
	private InetSocketAddress answerFrameOnce(String frame) throws Exception {
		// Port 0 picks a free port and the backlog is 1; the socket is bound before returning, so
		// a client can connect even before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The thread writes to this local future, so a later call that replaces the field cannot
		// redirect the result of an earlier server.
		CompletableFuture<String> received = this.received = new CompletableFuture<String>();
		new Thread(() -> {
			// try-with-resources closes both the connection and the server after one exchange, so
			// the client sees the connection close after the frame.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[10];
				in.readFully(head);
				// The request head is read as a decimal length, then exactly that many body bytes
				// are read.
				byte[] request = new byte[Integer.parseInt(new String(head))];
				in.readFully(request);
				received.complete(new String(head) + new String(request, "UTF-8"));
				OutputStream out = socket.getOutputStream();
				out.write(frame.getBytes("UTF-8"));
			} catch (Exception e) {
				// Completing exceptionally makes received.get() rethrow the failure instead of
				// waiting forever.
				received.completeExceptionally(e);
			}
		}).start();
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
	}

	private JSONObject sentJson() throws Exception {
		// The first 10 characters are the length head; the JSON follows them.
		return new JSONObject(received.get().substring(10));
	}

	private static String causeOf(RgJSONTransceiver.TransceiverException e) {
		// Returns null when there is no cause, so the assertions below compare null instead of
		// throwing.
		return e.getCause() == null ? null : e.getCause().getMessage();
	}

	@Test
	public void requestIsFramedWithATenDigitLengthHead() throws Exception {
		JSONObject response = new RgJSONTransceiver(game).request(answerOnce("{\"CODE\":100,\"A\":\"b\"}"),
				new JSONObject().put("CMD", "PING"));
		assertEquals("b", response.getString("A"));
		// {"CMD":"PING"} is 14 bytes, which gives the 0000000014 head.
		assertEquals("0000000014{\"CMD\":\"PING\"}", received.get());
	}

	@Test
	public void serverErrorsBecomeTransceiverExceptions() throws Exception {
		// Each body must end in MSG_SERVER_INNER_ERROR, with the specific reason kept as the
		// cause. A body that is not JSON gives the response-format reason.
		String[][] cases = {
				{ "{\"CODE\":10005}", RgServerException.MSG_CLIENT_REQUEST_FORMAT_ERROR },
				{ "{\"CODE\":40006}", RgServerException.MSG_CLIENT_REQUEST_CONTENT_ERROR },
				{ "{\"CODE\":50007}", RgServerException.CLIENT_REQUEST_UNDEFINED_CMD },
				{ "{\"CODE\":70008}", RgServerException.SERVER_DB_ERROR },
				{ "{\"CODE\":10009}", RgServerException.SERVER_OTHER_ERROR },
				{ "not json", RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR } };
		for (String[] c : cases) {
			try {
				new RgJSONTransceiver(game).request(answerOnce(c[0]), new JSONObject());
				fail(c[0]);
			} catch (RgJSONTransceiver.TransceiverException e) {
				assertEquals(RgJSONTransceiver.TransceiverException.MSG_SERVER_INNER_ERROR, e.getMessage());
				assertEquals(c[0], c[1], causeOf(e));
			}
		}
		// The first frame declares 20 bytes but carries only 12 before the server hangs up, and
		// "00000" cuts off the head itself. Both count as being unable to reach the server.
		for (String cut : new String[] { "0000000020{\"CODE\":100}", "00000" }) {
			try {
				new RgJSONTransceiver(game).request(answerFrameOnce(cut), new JSONObject());
				fail(cut);
			} catch (RgJSONTransceiver.TransceiverException e) {
				assertEquals(cut, RgServerException.MSG_UNABLE_CONNECT_SERVER, causeOf(e));
			}
		}
		accounts.stop();
		try {
			// With the account server stopped, connecting to its port is refused, which also
			// surfaces as unable to connect.
			new RgJSONTransceiver(game).request(new InetSocketAddress("127.0.0.1", RgSdkProtocol.PORT), new JSONObject());
			fail();
		} catch (RgJSONTransceiver.TransceiverException e) {
			assertEquals(RgServerException.MSG_UNABLE_CONNECT_SERVER, causeOf(e));
		}
	}

	@Test
	public void serverCodesMakeTheirServerExceptions() {
		// The expected messages follow the final digits, not the leading ones: 70005 maps like
		// 10005, 40008 maps like 70008, and 10010 falls through to unknown.
		assertEquals(RgServerException.MSG_CLIENT_REQUEST_FORMAT_ERROR, RgServerException.createByServerCode(70005).getMessage());
		assertEquals(RgServerException.SERVER_DB_ERROR, RgServerException.createByServerCode(40008).getMessage());
		assertEquals(RgServerException.SERVER_UNKNOW_ERROR, RgServerException.createByServerCode(10010).getMessage());
	}

	@Test
	public void serverAddressComesFromTheCachedNasList() throws Exception {
		JSONArray nas = new JSONArray().put(new JSONObject().put("IP", "127.0.0.1").put("PORT", RgSdkProtocol.PORT));
		// The list is stored with SAVE_TIME set to now, and the UAS server is expected to resolve
		// to the entry in it.
		game.getSharedPreferences("WAN_NAS", 0).edit().putString("NAS_ADDR_LIST", nas.toString())
				.putLong("SAVE_TIME", System.currentTimeMillis()).commit();
		RgJSONTransceiver transceiver = new RgJSONTransceiver(game);
		assertEquals(new InetSocketAddress("127.0.0.1", RgSdkProtocol.PORT),
				transceiver.requestServerAddress(RgJSONTransceiver.SERVER.UAS));
		accounts.addAccount("player09", "secret9");
		JSONObject login = new JSONObject(RgSdkProtocol.wrapLoginParams(game, "player09", "secret9"));
		// A real login sent by server name, not by address, must come back with CODE 100 through
		// that cached address.
		assertEquals(100, transceiver.request(RgJSONTransceiver.SERVER.UAS, login).getInt("CODE"));
	}

	/** A token provider, as the account app would install it. */
	public static class TokenProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "token" });
			cursor.addRow(new Object[] { "token-" + uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void requestsCarryATokenAndTheLocale() throws Exception {
		RgJSONTransceiver transceiver = new RgJSONTransceiver(game);
		transceiver.requestWithToken(answerOnce("{\"CODE\":100}"), new JSONObject(), RgTokens.allowOverdueToken(game));
		// A token that may be overdue is supplied even with no provider installed; only its fixed
		// opening is checked.
		assertTrue(sentJson().getString("TOKEN").startsWith("NGRiZDdm"));

		try {
			// Without a provider, asking for a token that may not be overdue fails with
			// MSG_NOT_AUTHENTICATION before anything is sent.
			transceiver.requestWithToken(answerOnce("{\"CODE\":100}"), new JSONObject(), RgTokens.notAllowOverdueToken(game));
			fail();
		} catch (RgJSONTransceiver.TransceiverException e) {
			assertEquals(RgJSONTransceiver.TransceiverException.MSG_NOT_AUTHENTICATION, e.getMessage());
		}

		// Once the provider is registered under this authority, the token comes from it, and the
		// URI's last segment shows in the value.
		Robolectric.setupContentProvider(TokenProvider.class, "talvora.app.providers.account.token");
		transceiver.requestWithToken(answerOnce("{\"CODE\":100}"), new JSONObject(), RgTokens.notAllowOverdueToken(game));
		assertEquals("token-not_allow_ovd", sentJson().getString("TOKEN"));

		transceiver.requestWithLocale(answerOnce("{\"CODE\":100}"), new JSONObject());
		// The locale is sent as Locale.getDefault().toString().
		assertEquals(Locale.getDefault().toString(), sentJson().getString("LOCALE"));
	}

	private void assertOpens(Runnable call, String title, String url) {
		call.run();
		// Idles the main looper first, because the call may post the activity start instead of
		// making it directly.
		shadowOf(Looper.getMainLooper()).idle();
		RgWebViewActivity web = startNext(game, RgWebViewActivity.class);
		assertEquals(title, text(web, "tv_title"));
		assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
	}

	@Test
	public void pageScriptsOpenWebPagesAndTheForum() {
		// The second constructor argument is left null; none of the calls below needs it.
		RgJsCallAndroid page = new RgJsCallAndroid(game, null);
		// A relative name such as "event.html" is resolved against the SDK's web base.
		assertOpens(() -> page.loadUrlOnNewActivity("活动", "event.html"), "活动", "https://203.0.113.10/app/www/event.html");
		assertOpens(page::gotoForum, "论坛", "https://forum.example/forum.php?gid=73");
		RgCommplatform.rgInit(game, new RgAppInfo("1001", "app-key", "12"), initCodes::add);
		// After rgInit is given forum id "12", the forum link switches from the gid form to
		// mod=forumdisplay&fid=12.
		assertOpens(page::gotoForum, "论坛", "https://forum.example/forum.php?mod=forumdisplay&fid=12");
	}

	private RgWebViewActivity openPage() {
		RgWebViewActivity.startSelf(game, "忘记密码", "https://203.0.113.10/www/findpassword.html");
		return startNext(game, RgWebViewActivity.class);
	}

	@Test
	public void pageScriptReadsTheAccountAndClosesItsPage() throws Exception {
		RgSdkData.saveUsername(game, "player07");
		RgWebViewActivity web = openPage();
		assertEquals("player07", jsGameCenter(web).getAccountNo());
		jsGameCenter(web).submitSuccess();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		web = openPage();
		jsGameCenter(web).finishSelf();
		assertTrue(web.isFinishing());
		HashSet<String> scriptable = new HashSet<String>();
		// Only methods annotated with @JavascriptInterface are reachable from page scripts, so
		// each listed name must carry it; further annotated methods are allowed.
		for (Method method : RgJsCallAndroid.class.getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				scriptable.add(method.getName());
			}
		}
		assertTrue(scriptable.toString(), scriptable.containsAll(Arrays.asList("getOrderInfo", "gotoPayPage", "UPPay",
				"loadUrlOnNewActivity", "gotoForum", "getAccountNo", "finishSelf", "submitSuccess")));
	}

	@Test
	public void sessionGettersFollowLoginAndDestroyClearsThem() throws Exception {
		accounts.addAccount("player08", "secret8");
		ArrayList<Integer> codes = new ArrayList<Integer>();
		// RgLoginTask is run directly, without the page, and reports RgInternalCode.SUCCESS rather
		// than a public login code.
		new RgLoginTask(game, codes::add).execute("player08", "secret8");
		idleUntil(() -> !codes.isEmpty());

		assertEquals(RgInternalCode.SUCCESS, (int) codes.get(0));
		assertTrue(RgCommplatform.isLogined(game));
		String session = RgCommplatform.getSession(game);
		// The session is 36 characters long and getSessionKey returns the same value, while the
		// session id and the account number are both the username.
		assertEquals(36, session.length());
		assertEquals(session, RgCommplatform.getSessionKey(game));
		assertEquals("player08", RgCommplatform.getSessionId(game));
		assertEquals("player08", RgCommplatform.getAccountNo(game));

		RgCommplatform.rgDestory();
		assertFalse(RgCommplatform.isLogined(game));
		// After rgDestory the session reads as an empty string, not null.
		assertEquals("", RgCommplatform.getSession(game));
	}

	@Test
	public void announcementsParseAListOrNothingOnAnErrorCode() throws Exception {
		JSONObject item = new JSONObject().put("announcement_title", "维护").put("announcement_time", "2026-12-01")
				.put("announcement_digest", "停服").put("announcement_url", "http://a.example/1").put("announcement_type", 2);
		ArrayList<RgAnnouncementInfo> list = RgAnnouncementInfo.parse(
				new JSONObject().put("code", 0).put("content", new JSONArray().put(item)).toString());
		assertEquals(1, list.size());
		assertEquals("维护", list.get(0).getTitle());
		assertEquals(2, list.get(0).getType());
		// An error code gives null, not an empty list.
		assertNull(RgAnnouncementInfo.parse("{\"code\":1}"));
	}

	@Test
	public void sdcardFileIsMadeOnlyWithStorageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted no file is made and null is returned; once it is mounted the file
		// exists under a fixed name.
		assertNull(RgSdcardData.createSdcardFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = RgSdcardData.createSdcardFile();
		assertTrue(file.isFile());
		assertEquals("user_account.txt", file.getName());
	}
}
