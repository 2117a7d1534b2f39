/*
 * Stand-in for the account server (a sign-in service, not rebuilt here). It speaks the SDK's
 * framing (a 10-digit length head, then the JSON body) on 127.0.0.1 and keeps, in memory, the
 * accounts it is given: LOGIN, REGISTER and MODPWD check them for real (CODE 100 with a new
 * SESSION, 10002 for a wrong account or password, 10003 for a taken account); TCSREQUEST and
 * HOSTSREQUEST answer with its own address.
 */
package com.talvora.stubs;

import com.talvora.sdk.support.RgEncryptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
	/** The key that the SDK's protocol shares with the server. */
	private static final String PROTOCOL_KEY = "AES_KEY_16_CHARS";

	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	private final ServerSocket mServerSocket;
	private final Thread mThread;

	public AccountServer(int port) throws IOException {
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					try (Socket socket = mServerSocket.accept()) {
						serve(socket);
					} catch (IOException | JSONException e) {
						// a broken request ends its connection only
					}
				}
			}
		}, "account-server");
		mThread.setDaemon(true);
		mThread.start();
	}

	public void addAccount(String account, String password) {
		mPasswords.put(account, password);
	}

	public String getPassword(String account) {
		return mPasswords.get(account);
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	/** Closes the port; it stays open until the thread in accept has left it, so wait for that. */
	public void stop() throws IOException {
		mServerSocket.close();
		try {
			mThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void serve(Socket socket) throws IOException, JSONException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[10];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
		in.readFully(body);
		byte[] answer = answer(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString()
				.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(String.format("%010d", answer.length).getBytes(StandardCharsets.US_ASCII));
		out.write(answer);
		out.flush();
	}

	private JSONObject answer(JSONObject request) throws JSONException {
		String cmd = request.optString("CMD");
		String account = request.optString("ACCOUNT");
		String time = request.optString("TIME");
		String known = mPasswords.get(account);
		JSONObject response = new JSONObject();
		try {
			if ("LOGIN".equals(cmd)) {
				boolean ok = known != null
						&& RgEncryptor.MD5(known + time + PROTOCOL_KEY).equals(request.optString("PASSWORD"));
				return ok ? session(response) : response.put("CODE", 10002);
			} else if ("REGISTER".equals(cmd)) {
				if (known != null) {
					return response.put("CODE", 10003);
				}
				mPasswords.put(account, RgEncryptor.decryptWithAES(PROTOCOL_KEY, request.optString("PASSWORD")));
				return session(response);
			} else if ("MODPWD".equals(cmd)) {
				String newPwd = RgEncryptor.decryptWithAES(PROTOCOL_KEY, request.optString("PASSWORD"));
				if (known == null || !RgEncryptor.MD5(newPwd + known + time + PROTOCOL_KEY)
						.equals(request.optString("OLDPWD"))) {
					return response.put("CODE", 10002);
				}
				mPasswords.put(account, newPwd);
				return session(response);
			} else if ("TCSREQUEST".equals(cmd)) {
				return response.put("CODE", 100).put("TCSIP", "127.0.0.1").put("TCSPORT", getPort());
			} else if ("HOSTSREQUEST".equals(cmd)) {
				JSONObject host = new JSONObject().put("IP", "127.0.0.1").put("PORT", getPort());
				return response.put("CODE", 100).put("HOSTSVER", "1").put("HOSTS", new JSONArray().put(host));
			}
			return response.put("CODE", 10007);
		} catch (RgEncryptor.EncryptException e) {
			return response.put("CODE", 10006);
		}
	}

	private static JSONObject session(JSONObject response) throws JSONException {
		return response.put("CODE", 100).put("SESSION", UUID.randomUUID().toString());
	}
}
