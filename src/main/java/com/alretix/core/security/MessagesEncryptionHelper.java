/*
 * Encrypts and decrypts message text with CryptLib's simple methods, which hash the key with
 * SHA-256 to 32 hex characters. Both directions use the same fixed IV, so text from encrypt()
 * decrypts with the same key. Failures return DEFAULT_STRING instead of throwing.
 */
package com.alretix.core.security;

import android.util.Log;

import com.alretix.util.AppUtil;

public class MessagesEncryptionHelper {

    public static final String DEFAULT_STRING = "<EMPTY>";
	private static final String IV = "1234567890123456";

	public static String encrypt(String el, String mensaje) {
		logDebug("---ENCRYPT---");
		String res;
		try {
			// A new CryptLib per call means no cipher or key buffer is shared between calls.
			CryptLib _crypt = new CryptLib();
			res = _crypt.encryptSimple(mensaje, el, IV);
		} catch (Exception e) {
			logError("encrypt error " + e.toString());
			res = DEFAULT_STRING;
		}
		logDebug("encrypted text: " + res);
		return res;
	}

	public static String decrypt(String el, String mensaje) {
		logDebug("---DECRYPT---");
		logDebug("decrypt encrypted: " + mensaje);
		String res;
		try {
			CryptLib _crypt = new CryptLib();
			res = _crypt.decryptSimple(mensaje, el, IV);
		} catch (Exception e) {
			logError("decrypt error " + e.toString());
			res = DEFAULT_STRING;
		}
		return res;
	}

	private static void logDebug(String message) {
		if (AppUtil.isNetworkLogEnabled()) {
			Log.d("#Encrypt", message);
		}
	}

	private static void logError(String message) {
		if (AppUtil.isNetworkLogEnabled()) {
			Log.e("#Encrypt", message);
		}
	}

}
