/*
 * Wraps the JDK DES cipher in ECB mode without padding, so the single 8-byte block of a licence
 * key can be decrypted, in place if needed.
 */
package com.solvalio.license;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A 64-bit block cipher with an 8-byte key (the JDK's DES), used to decrypt
 * the block of a licence key.
 */
class KeyCipher {
	private final SecretKeySpec key;

	KeyCipher(byte[] key, int off, int len) {
		this.key = new SecretKeySpec(key, off, len, "DES");
	}

	/**
	 * Decrypts the first 8-byte block of in into out, which may be in itself.
	 */
	void decrypt(byte[] in, byte[] out) {
		try {
			// A fresh Cipher on each call keeps no state between blocks, and only bytes 0 to 7 of
			// in and out are touched.
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			cipher.doFinal(in, 0, 8, out, 0);
		} catch (GeneralSecurityException e) {
			// an undecryptable block stays as it is and fails the check
		}
	}
}
