/*
 * Callbacks a capture source uses to report scan data, device replies, coded errors and progress
 * steps.
 */
package com.telvero.common.fp;

public interface HelperInterface {
	void handlerFunction(byte[] bDataBuffer, int nQuality, int nForce, boolean isFp, byte[] fPTemplate, int fTempLen, int nCount);

	void mcuResponse(String msg);

	void onError(String msg, int nCode);

	void onProgress(String PROG, int step);

	void onDeviceInfo(int i, int j);

}
