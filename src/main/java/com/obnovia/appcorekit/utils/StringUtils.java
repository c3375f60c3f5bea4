/*
 * Turns a string into a 32-character lowercase hex MD5 digest; the tests send passwords to the
 * server in this form.
 */
package com.obnovia.appcorekit.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	/**
	 * The MD5 digest of the UTF-8 bytes, as 32 lowercase hex characters.
	 */
	public static String getMD5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps each byte's leading zero, and a negative byte such as -1 prints as
				// ff, so every byte adds exactly two characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
