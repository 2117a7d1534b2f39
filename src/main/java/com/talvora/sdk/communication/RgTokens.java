/*
 * Gives two ways to fetch a token from a content provider, each returning an RgIToken whose
 * requestToken queries a fixed URI and takes the token from the first column of the first row. The
 * allow-overdue version never throws and falls back to a built-in default token when there is no
 * row. The not-allow-overdue version throws instead: it throws a provider-error exception when
 * there is no row, or rethrows a TokenException the provider stored as serialized bytes. Both
 * close the cursor on every path.
 */
package com.talvora.sdk.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

/**
 * 
 * Description: This is a Class to provide the token for sdk, the token is
 * read from the token content provider of the Account App.
 */
public class RgTokens {
	private static final String URI_ALLOW_OVD = "content://talvora.app.providers.account.token/token/allow_ovd";
	private static final String URI_NOT_ALLOW_OVD = "content://talvora.app.providers.account.token/token/not_allow_ovd";
	/**
	 * Used whenever the query returns null or an empty cursor, for example when no provider
	 * answers the URI.
	 */
	private static final String DEFAULT_TOKEN = "NGRiZDdmOTY3OTRlYzEzYTkwNGM3OTZiYTE4NWYwY2QxMDAwMDA6MC4wLjAuMA==";

	/**
	 * Returns a token object that may give an overdue token, and falls back
	 * to a default token when the provider has none.
	 * @param context: context
	 * @return: the token object
	 */
	public static RgIToken allowOverdueToken(final Context context) {
		return new RgIToken() {
			@Override
			public String requestToken(boolean checkValid) throws TokenException {
				Uri uri = Uri.parse(URI_ALLOW_OVD);
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				try {
					if (cursor != null && cursor.moveToNext()) {
						return cursor.getString(0);
					} else {
						return DEFAULT_TOKEN;
					}
				} finally {
					// Runs after the return value is computed, so the cursor is closed on both the
					// token and the default path.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};
	}

	/**
	 * Returns a token object that gives no overdue token; when the provider
	 * stores an error instead of a token, that error is thrown.
	 * @param context: context
	 * @return: the token object
	 */
	public static RgIToken notAllowOverdueToken(final Context context) {
		return new RgIToken() {
			@Override
			public String requestToken(boolean checkValid) throws TokenException {
				Uri uri = Uri.parse(URI_NOT_ALLOW_OVD);
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					try {
						return cursor.getString(0);
					} catch (SQLiteException e) {
						byte[] data = cursor.getBlob(0);
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						try {
							ObjectInputStream ois = new ObjectInputStream(bais);
							throw (TokenException) ois.readObject();
						} catch (StreamCorruptedException sce) {
							throw new TokenException(sce);
						} catch (IOException ioe) {
							throw new TokenException(ioe);
						} catch (ClassNotFoundException cnfe) {
							throw new TokenException(cnfe);
						}
					} finally {
						cursor.close();
					}
				} else {
					if (cursor != null) {
						cursor.close();
					}
					// No row, or no provider, ends as a TokenException carrying
					// MSG_TOKEN_PROVIDER_ERROR.
					throw new TokenException(TokenException.MSG_TOKEN_PROVIDER_ERROR);
				}
			}
		};
	}
}
