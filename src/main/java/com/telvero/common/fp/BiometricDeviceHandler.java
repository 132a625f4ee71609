/*
 * Fronts one fingerprint scanner reached over USB or Bluetooth and relays its events to an outer
 * HelperInterface listener. USB calls go to an IritechDevice whose callbacks come back through
 * this object, which checks captures against minQuality before passing them on. Bluetooth calls
 * send text commands on a worker thread through btRequest and post replies, progress or error
 * codes back on the main thread. InitDevice must run first: it opens the USB device or, with a
 * Bluetooth MAC set, fetches the serial that getAttachedDeviceSerailNo later returns. unInitDevice
 * and onStop release the same resources.
 */
package com.telvero.common.fp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import app.capture.IritechDevice;
import app.dallavan.xml.AppConstants;
import com.telvero.rdserivejni.RdsHashInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Implements HelperInterface itself so it can be the IritechDevice listener and see each callback
 * before the outer listener does.
 */
public class BiometricDeviceHandler implements HelperInterface {
	public Context mContext = null;
	public IritechDevice mIritechHandler;
	public static final int USBInterface = 1;
	public static final int BluetoothInterface = 2;
	/**
	 * Outer listener that every callback and error ends at; it must be non-null when any report
	 * arrives, and setHelperInterfaceObject can swap it.
	 */
	public HelperInterface _ObjHelperInterface = null;
	public int UniqueBiometricDeviceID = -1;
	/**
	 * Chooses the path in each device method, USBInterface (1) or BluetoothInterface (2); with any
	 * other value InitDevice and StartCapture do nothing.
	 */
	public int interfaceType = -1;
	public int type = 0;
	/**
	 * Captures whose fTempLen is below this value are reported as error 1204 instead of data; 0
	 * lets every non-negative length through.
	 */
	public int minQuality = 0;
	/**
	 * Kept open between requests and reused while connected; unInitDevice or onStop closes it.
	 */
	public BluetoothSocket btSocket;
	/**
	 * Serial from the init reply; stays null until a Bluetooth InitDevice succeeds.
	 */
	public String btSerial;

	public BiometricDeviceHandler(Context context, HelperInterface objInt, int UniqueBiometricDeviceID, int interfaceType) {
		mContext = context;
		this.UniqueBiometricDeviceID = UniqueBiometricDeviceID;
		this.interfaceType = interfaceType;
		_ObjHelperInterface = objInt;

		// The field is always null at this point, so each handler gets its own IritechDevice, even
		// for Bluetooth, where the model queries still use it.
		if (mIritechHandler == null) {
			mIritechHandler = new IritechDevice(context);
		}
		// Registers this object as the device's listener so the device's callbacks pass through
		// here first.
		mIritechHandler.listener = this;
	}

	/**
	 * For Bluetooth with no MAC set nothing is sent and the listener hears nothing back.
	 */
	public void InitDevice() {

		// The USB interface opens the scanner; the Bluetooth one connects once a MAC is known.
		if (interfaceType == USBInterface) {
			if (mIritechHandler == null) {

				mIritechHandler = new IritechDevice(mContext);
			}
			mIritechHandler.connectDevice();
		} else if (interfaceType == BluetoothInterface && !TextUtils.isEmpty(AppConstants.bluetoothMac)) {
			btRequest("GET_SERIALNO".getBytes(), true);
		}

	}

	/**
	 * Sends callbackBuffer as a Bluetooth command; the reply arrives later through mcuResponse,
	 * not as a return value.
	 */
	public void getPrint(byte[] callbackBuffer) {
		btRequest(callbackBuffer, false);
	}

	/**
	 * Bluetooth interface, on a worker thread: connects an RFCOMM socket to AppConstants.bluetoothMac
	 * if needed, sends the request framed under that MAC and opens the framed reply (null when
	 * refused). The init reply is the serial and reports ready (2200); others go to mcuResponse.
	 * Failures: 26 not paired, 27 connection failed, 28 internal error, 29 frame refused, 31 no reply in 3 s.
	 */
	public void btRequest(final byte[] request, final boolean init) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// code names the stage in progress and is advanced before each step, so the catch
				// reports the stage that failed; a missing adapter or a bad MAC in getRemoteDevice
				// keeps 28.
				int code = 28;
				try {
					BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppConstants.bluetoothMac);
					code = 26;
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						throw new IOException("Not paired");
					}
					code = 27;
					// A new socket is made only when none exists or the last one is no longer
					// connected; otherwise the open one is reused.
					if (btSocket == null || !btSocket.isConnected()) {
						btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						btSocket.connect();
					}
					code = 28;
					RdsHashInterface hash = new RdsHashInterface();
					byte[] mac = AppConstants.bluetoothMac.getBytes();
					btSocket.getOutputStream().write(hash.generateFrame_BT_Request(request, mac));
					code = 31;
					// One deadline covers both reads, so header and body together must arrive
					// within 3 seconds.
					long end = System.currentTimeMillis() + 3000;
					byte[] frame = btRead(btSocket.getInputStream(), new byte[3], 0, end);
					// Bytes 1 and 2 of the header give the body length, high byte first; for 0x01
					// and 0x02 the length is 258 and the buffer grows to 261.
					int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
					// copyOf keeps the 3 header bytes and zero-pads the rest, and reading resumes
					// at offset 3, so the parser gets header and body in one array.
					frame = btRead(btSocket.getInputStream(), Arrays.copyOf(frame, 3 + length), 3, end);
					code = 29;
					final String reply = new String(hash.generateParse_BT_Response(frame, mac));
					if (init) {
						btSerial = reply;
					}
					// Listener callbacks are posted to the main looper and never called from this
					// worker thread.
					main.post(new Runnable() {
						@Override
						public void run() {
							if (init) {
								onProgress("Device Conntected Success", 2200);
							} else {
								mcuResponse(reply);
							}
						}
					});
				} catch (final Exception e) {
					// Copied into a final local because the anonymous Runnable cannot capture
					// code, which changes during the try.
					final int nCode = code;
					main.post(new Runnable() {
						@Override
						public void run() {
							errorHandler(e.toString(), nCode);
						}
					});
				}
			}
		}).start();
	}

	/** Fills buf from offset got on, failing when the bytes have not come by the end time. */
	public byte[] btRead(InputStream in, byte[] buf, int got, long end) throws IOException, InterruptedException {
		// Polls available() every 20 ms instead of blocking in read, so the deadline is checked
		// between attempts.
		while (got < buf.length) {
			if (in.available() > 0) {
				// Asks only for the space still free, so partial arrivals add up until buf is
				// full.
				got += in.read(buf, got, buf.length - got);
			} else if (System.currentTimeMillis() > end) {
				throw new IOException("Read timed out");
			} else {
				Thread.sleep(20);
			}
		}
		return buf;
	}

	public void SetType(int type) {
		this.type = type;
	}

	/**
	 * Only USB starts a capture; the timeout argument is not used here, and setCaptureTimeout sets
	 * the device timeout instead.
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
		if (interfaceType == BluetoothInterface) {
			return btSerial;
		}
		return mIritechHandler.getAttachedDeviceSerailNo();
	}

	public String getAttachedModel() {
		// Always asks the USB-side IritechDevice, whatever interfaceType is.
		return mIritechHandler.getAttachedModel();
	}

	public String getAttachedModelID() {
		return mIritechHandler.getAttachedModelID();
	}

	/**
	 * The reply text arrives through mcuResponse, as with getBatteryStatus; nothing is returned
	 * here.
	 */
	public void getFirmWareVersion() {
		btRequest("GET_FIRMWAREVERSION".getBytes(), false);
	}

	public void getBatteryStatus() {
		btRequest("GET_BATTERYSTATUS".getBytes(), false);
	}

	public void setQuality(int quality) {
		minQuality = quality;
	}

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
	 * Asks the USB device, or the Bluetooth socket, whether it is connected.
	 */
	public boolean isconnectionEstablishment() {
		boolean status = false;
		if (interfaceType == BiometricDeviceHandler.USBInterface) {
			status = mIritechHandler.isconnectionEstablishment();
		} else if (btSocket != null) {
			status = btSocket.isConnected();
		}
		return status;
	}

	public void setResourceID(int resourceID) {

	}

	public void setHelperInterfaceObject(HelperInterface obj) {
		_ObjHelperInterface = obj;

	}

	public void setCaptureTimeout(long timeout) {
		// The cast keeps the low 32 bits, so a timeout above Integer.MAX_VALUE milliseconds wraps
		// around.
		mIritechHandler.timeoutMillis = (int) timeout;
	}

	public void onProgress(String PROG, int step) {
		_ObjHelperInterface.onProgress(PROG, step);

	}

	/**
	 * USB stops the session, closes it through the static reader and clears notifications, or
	 * reports error 1200 without a handler.
	 */
	public void unInitDevice() {
		if (interfaceType == USBInterface) {
			if (mIritechHandler != null) {
				mIritechHandler.stopSession();
				IritechDevice.reader.closeDevice(mIritechHandler.session);
				mIritechHandler.notifier.notificationManager.cancelAll();
			} else
				errorHandler("Device Not Connected", 1200);
		} else if (btSocket != null) {
			try {
				// After close the socket reports not connected, so the next btRequest builds a
				// fresh one.
				btSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same release steps as unInitDevice.
	 */
	public void onStop() {
		if (interfaceType == USBInterface) {
			if (mIritechHandler != null) {
				mIritechHandler.stopSession();
				IritechDevice.reader.closeDevice(mIritechHandler.session);
				mIritechHandler.notifier.notificationManager.cancelAll();
			} else
				errorHandler("Device Not Connected", 1200);
		} else if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onGetImage(Bitmap mBitmap) {

	}

	@Override
	public void onDeviceInfo(int i, int j) {

	}

	/**
	 * Same as StartCapture(int) but passes imageView to the device instead of null; Bluetooth does
	 * nothing.
	 */
	public void StartCapture(ImageView imageView) {
		if (interfaceType == BiometricDeviceHandler.USBInterface) {
			mIritechHandler.startCapture(imageView);
		}
	}

	/**
	 * Errors from the USB device go straight to the outer listener with their code unchanged.
	 */
	@Override
	public void onError(String msg, int nCode) {
		_ObjHelperInterface.onError(msg, nCode);
	}

}
