/*
 * Encrypts and decrypts text with AES in CBC mode and PKCS5 padding, and carries the ciphertext as
 * Base64 with no line breaks. Both methods share the 16-byte iv array, so decrypt reverses encrypt
 * only with the same key and an unchanged iv.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {

	public static final byte[] iv = new byte[16];

	// The encoding argument is not used; the text is always UTF-8
	public static String encrypt(byte[] rawKey, String input, String encoding)
			throws GeneralSecurityException {
		try {
			// rawKey must be 16, 24 or 32 bytes long; any other length makes cipher.init throw
			// InvalidKeyException.
			SecretKeySpec key = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
			byte[] raw = input.getBytes("UTF-8");

			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
			// Padding always adds 1 to 16 bytes up to a multiple of 16: 5 input bytes give 16
			// bytes, or 24 Base64 characters, and 16 input bytes give 32.
			byte[] encrypted = cipher.doFinal(raw);

			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 support is guaranteed by Java, so this path is not reached in practice.
			// Rewrapping keeps the declared exception type.
			throw new GeneralSecurityException(e);
		}
	}

	// The encoding argument is not used; the text is always UTF-8
	public static String decrypt(byte[] rawKey, String encrypted, String encoding)
			throws GeneralSecurityException {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
			// Malformed Base64 throws IllegalArgumentException, which is not a
			// GeneralSecurityException.
			byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);

			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

			// A wrong key or altered data usually fails here with BadPaddingException, and a
			// length that is not a multiple of 16 fails with IllegalBlockSizeException.
			byte[] original = cipher.doFinal(encryptedBytes);

			return new String(original, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new GeneralSecurityException(e);
		}
	}
}
