package com.telvero.register.device.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.common.fp.HelperInterface;
import com.telvero.register.device.activity.BTDiscoverActivity;

import app.dallavan.callback.DeviceEventListener;

/**
 * Drives the scanner through a BiometricDeviceHandler and turns its callbacks into the
 * DeviceEventListener's: 2200 is device ready, a capture result is passed on, error codes become
 * the status codes RDActivity handles and MCU replies the response text.
 */
public class BiometricHandler implements HelperInterface {
    public BiometricDeviceHandler biometricDeviceHandler;
    /**
     * Replaced by setBiometricCallback, and every callback below goes to the current listener. It
     * must not be null once the device starts reporting.
     */
    public DeviceEventListener listener;

    /**
     * With a Bluetooth connection (connType 2) and no known MAC, an activity context first starts
     * BTDiscoverActivity for result (request code 2).
     */
    public BiometricHandler(Context context, DeviceEventListener listener, int deviceType, int connType, String btMac) {
        this.listener = listener;
        biometricDeviceHandler = new BiometricDeviceHandler(context, this, deviceType, connType);
        // Works only with an Activity context. From a service or application context no discovery
        // screen starts, and the result for request code 2 goes to that activity.
        if (connType == BiometricDeviceHandler.BluetoothInterface && TextUtils.isEmpty(btMac) && context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(context, BTDiscoverActivity.class), 2);
        }
    }

    public void setBiometricCallback(DeviceEventListener listener) {
        this.listener = listener;
    }

    public String getSerialNo() {
        return biometricDeviceHandler.getAttachedDeviceSerailNo();
    }

    public String getModel() {
        return biometricDeviceHandler.getAttachedModel();
    }

    public boolean isReady() {
        // False until the handler exists and its connection is set up.
        return biometricDeviceHandler != null && biometricDeviceHandler.isconnectionEstablishment();
    }

    public void release() {
        if (biometricDeviceHandler != null) {
            biometricDeviceHandler.unInitDevice();
        }
    }

    @Override
    public void handlerFunction(byte[] bDataBuffer, int nQuality, int nForce, boolean isFp, byte[] fPTemplate, int fTempLen, int nCount) {
        // Only the template and its length are passed on. The image buffer, quality, force and
        // count are dropped.
        listener.onCaptureCompleted(null, fPTemplate, fTempLen);
    }

    @Override
    public void mcuResponse(String msg) {
        listener.onDeviceResponse(msg);
    }

    /**
     * 1200 not connected, 1202 USB permission denied and 1210 init failed give 1; 1201 capture
     * failed gives 5, 1203 capture timeout 10 and 1204 poor quality 11. Other codes are dropped.
     */
    @Override
    public void onError(String msg, int nCode) {
        switch (nCode) {
            case 1200:
            case 1202:
            case 1210:
                listener.onStatusReceived(1);
                break;
            case 1201:
                listener.onStatusReceived(5);
                break;
            case 1203:
                listener.onStatusReceived(10);
                break;
            case 1204:
                listener.onStatusReceived(11);
                break;
            case 26: // the Bluetooth interface's failures pass on as they are
            case 27:
            case 28:
            case 29:
            case 31:
                listener.onStatusReceived(nCode);
                break;
            // A new error code needs a case here, or the listener never hears of it.
            default:
                break;
        }
    }

    @Override
    public void onProgress(String PROG, int step) {
        // onDeviceInitialized fires again every time step 2200 is reported.
        if (step == 2200) {
            listener.onDeviceInitialized();
        }
    }

    @Override
    public void onDeviceInfo(int i, int j) {
    }
}
