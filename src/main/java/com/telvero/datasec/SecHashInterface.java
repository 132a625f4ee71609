/*
 * Wraps native routines from the 'hash' library and decrypts a signed reference by feeding the
 * native result, with the input as a string, to AesUtil.decrypt.
 */
package com.telvero.datasec;

import app.crypto.AesUtil;

public class SecHashInterface {


	// loads the 'hash' native library when the class is initialised
	static {
		System.loadLibrary("hash");
	}

	public SecHashInterface() {
		System.loadLibrary("hash");
	}

	public native byte[] NativeHashSign(byte[] cDataSize, int nDataSize);

	public native byte[] NativeHashSignDec(byte[] encData, int nDataSize);

	/**
	 * Returns null when the native call returns null or any step throws; the exception is only
	 * printed.
	 */
	public String decryptSignedHash(byte[] encRefData, int dataSize) {
		String decRefData = null;
		try {
			byte[] result = NativeHashSignDec(encRefData, dataSize);
			if (result != null)

			{
				decRefData = AesUtil.decrypt(result, new String(encRefData), null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return decRefData;
	}

}
