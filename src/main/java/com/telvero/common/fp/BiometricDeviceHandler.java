package com.telvero.common.fp;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.capture.IritechDevice;

/**
 * Adapter that wraps an IritechDevice and forwards its callbacks to the HelperInterface given at
 * construction, so the device reports through this object.
 */
public class BiometricDeviceHandler implements HelperInterface {
	public Context mContext = null;
	public IritechDevice mIritechHandler;
	public static final int USBInterface = 1;
	public static final int BluetoothInterface = 2;
	public HelperInterface _ObjHelperInterface = null;
	public int UniqueBiometricDeviceID = -1;
	public int interfaceType = -1;
	public int type = 0;
	public int minQuality = 0;

	public BiometricDeviceHandler(Context context, HelperInterface objInt, int UniqueBiometricDeviceID2, int interfaceType2) {
		mContext = context;
		UniqueBiometricDeviceID = UniqueBiometricDeviceID2;
		interfaceType = interfaceType2;
		_ObjHelperInterface = objInt;

		// The field is always null here, so a new IritechDevice is created for every handler.
		if (mIritechHandler == null) {
			mIritechHandler = new IritechDevice(context);
		}
		// Callbacks from the device come back to this handler, which filters or passes them on to
		// _ObjHelperInterface.
		mIritechHandler.listener = this;
	}

	public void InitDevice() {

		// Only the USB interface opens a device; for any other interfaceType this does nothing.
		if (interfaceType == USBInterface) {
			if (mIritechHandler == null) {

				mIritechHandler = new IritechDevice(mContext);
			}
			mIritechHandler.connectDevice();
		}

	}

	public void getPrint(byte[] callbackBuffer) {

	}

	public void SetType(int type2) {
		type = type2;
	}

	/**
	 * The timeout argument is not used; the capture timeout comes from setCaptureTimeout.
	 */
	public void StartCapture(int timeout) {
		if (interfaceType == BiometricDeviceHandler.USBInterface) {
			mIritechHandler.startCapture(null);
		}
	}

	public void errorHandler(String msg, int nCode) {
		_ObjHelperInterface.onError(msg, nCode);
	}

	public String getAttachedDeviceSerailNo() {
		String serailNo = mIritechHandler.getAttachedDeviceSerailNo();

		return serailNo;
	}

	public String getAttachedModel() {
		String modelBK = mIritechHandler.getAttachedModel();
		return modelBK;
	}

	public String getAttachedModelID() {
		String deviceModeID = mIritechHandler.getAttachedModelID();
		return deviceModeID;
	}

	public void getFirmWareVersion() {

	}

	public void getBatteryStatus() {

	}

	public void setQuality(int quality) {
		minQuality = quality;
	}

	/**
	 * A capture is rejected with code 1204 when fTempLen is below minQuality, so with minQuality
	 * at its default of 0 every result is passed on.
	 */
	public void handlerFunction(byte[] bDataBuffer, int nQuality, int nForce, boolean isFp, byte[] fPTemplate, int fTempLen, int nCount) {
		// the quality threshold is applied to the sixth callback value
		if (fTempLen < minQuality)
			_ObjHelperInterface.onError("FP quality is poor", 1204);
		else
			_ObjHelperInterface.handlerFunction(bDataBuffer, nQuality, nForce, isFp, fPTemplate, fTempLen, nCount);
	}

	public void mcuResponse(String msg) {
		_ObjHelperInterface.mcuResponse(msg);
	}

	/**
	 * Returns false for any interface other than USB without asking the device.
	 */
	public boolean isconnectionEstablishment() {
		boolean status = false;
		if (interfaceType == BiometricDeviceHandler.USBInterface) {
			status = mIritechHandler.isconnectionEstablishment();
		}
		return status;
	}

	public void setResourceID(int resourceID) {

	}

	public void setHelperInterfaceObject(HelperInterface obj) {
		_ObjHelperInterface = obj;

	}

	/**
	 * The long is narrowed to int, so values above Integer.MAX_VALUE wrap around.
	 */
	public void setCaptureTimeout(long timeout) {
		mIritechHandler.timeoutMillis = (int) timeout;
	}

	public void onProgress(String PROG, int step) {
		_ObjHelperInterface.onProgress(PROG, step);

	}

	/**
	 * Stops the session before closing the reader on that session, then clears the SDK
	 * notifications; code 1200 is reported only when no device wrapper exists.
	 */
	public void unInitDevice() {
		if (interfaceType == USBInterface) {
			if (mIritechHandler != null) {
				mIritechHandler.stopSession();
				IritechDevice.reader.closeDevice(mIritechHandler.session);
				mIritechHandler.sdkContext.notificationManager.cancelAll();
			} else
				errorHandler("Device Not Connected", 1200);
		}

	}

	/**
	 * Performs the same teardown as unInitDevice.
	 */
	public void onStop() {
		if (interfaceType == USBInterface) {
			if (mIritechHandler != null) {
				mIritechHandler.stopSession();
				IritechDevice.reader.closeDevice(mIritechHandler.session);
				mIritechHandler.sdkContext.notificationManager.cancelAll();
			} else
				errorHandler("Device Not Connected", 1200);
		}
	}

	public void onGetImage(Bitmap mBitmap) {

	}

	@Override
	public void onDeviceInfo(int i, int j) {

	}

	public void StartCapture(ImageView imageView) {
		if (interfaceType == BiometricDeviceHandler.USBInterface) {
			mIritechHandler.startCapture(imageView);
		}
	}

	@Override
	public void onError(String msg, int nCode) {
		_ObjHelperInterface.onError(msg, nCode);
	}

}
