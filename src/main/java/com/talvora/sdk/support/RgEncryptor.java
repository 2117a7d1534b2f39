/*
 * Hashes and encrypts UTF-8 text; both results are lowercase hex strings. encryptWithAES and
 * decryptWithAES build their Cipher through the same cipher() helper, so a text decrypts only with
 * a seed whose first 16 UTF-8 bytes match the ones used to encrypt it. Any failure in either
 * method, such as bad hex or a wrong key, comes back as EncryptException.
 */
package com.talvora.sdk.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 类描述：加密工具（MD5、AES）
 */
public class RgEncryptor {

	public static class EncryptException extends Exception {
		private static final long serialVersionUID = 1L;

		public EncryptException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * MD5，返回32位小写十六进制字符串
	 */
	public static String MD5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// MD5 always yields 16 bytes, so the result is always 32 hex characters.
			return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * AES加密，密钥取种子的前16字节（不足补0），结果为十六进制字符串
	 */
	public static String encryptWithAES(String seed, String plainText) throws EncryptException {
		try {
			return toHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	public static String decryptWithAES(String seed, String encrypted) throws EncryptException {
		try {
			// Each byte comes from two hex digits, so "0aff" becomes {0x0a, 0xff}. With an odd
			// length the last digit is left out, and a non-hex pair throws NumberFormatException,
			// which the catch below wraps.
			byte[] data = new byte[encrypted.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(encrypted.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptException(e);
		}
	}

	private static Cipher cipher(int mode, String seed) throws Exception {
		// copyOf cuts or zero-pads the seed to exactly 16 bytes, which gives an AES-128 key. For
		// example, a 3-byte seed gets 13 zero bytes added.
		byte[] key = Arrays.copyOf(seed.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending, so the byte -1 prints as
			// "ff" and not as a longer value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
