package com.fentanix.eaglememex.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher for short strings such as database passwords: AES/GCM with a 128-bit key
 * taken from the SHA-256 of the key string. The encrypted text is Base64 of a random 12-byte IV
 * followed by the cipher text and its tag. A text that was not encrypted with the same key string
 * fails to decrypt (null).
 */
public class wiwcrypt {

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private SecretKeySpec key = null;

	public wiwcrypt(String keyString) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes("UTF-8"));
			// The first 16 of the 32 digest bytes make the AES-128 key.
			key = new SecretKeySpec(hash, 0, 16, "AES");
		} catch (Exception ex) {
			// With a null key, Cipher.init throws, so every encrypt and decrypt then returns null.
			key = null;
		}
	}

	/**
	 * @return the Base64 cipher text, null on failure
	 */
	public String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV is drawn on each call, so the same text encrypts differently each time;
			// GCM must not reuse an IV under one key.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] crypted = cipher.doFinal(plain.getBytes("UTF-8"));
			// Layout is IV(12) | cipher text | tag(16), e.g. 5 plain bytes give 33 bytes, which is
			// 44 Base64 characters.
			byte[] all = new byte[iv.length + crypted.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(crypted, 0, all, iv.length, crypted.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * @return the plain text, null when the text is no cipher text of this key
	 */
	public String decrypt(String crypted) {
		try {
			byte[] all = Base64.getDecoder().decode(crypted);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is the first 12 bytes. A wrong key or altered text fails the tag check in
			// doFinal, and that exception is turned into null.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
			return new String(plain, "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}
}
