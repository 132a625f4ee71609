/*
 * Test screen that connects to a biometric device over USB and reports its callbacks as toasts.
 * The button calls initDevice, which creates the handler on the first call only, registers the
 * activity as its callback and starts device initialization. The DeviceEventListener callbacks
 * post their toasts through runOnUiThread, so callbacks from any thread can show them.
 */
package com.telvero.register.device.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import app.dallavan.callback.DeviceEventListener;
import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.sensor.BiometricHandler;

public class Main2Activity extends AppCompatActivity implements DeviceEventListener {

    public BiometricHandler biometricHandler;
    public Button initButton;

    /**
     * Later clicks reuse the existing handler, set the callback again and call InitDevice again.
     * Exceptions are printed, and nothing is shown to the user.
     */
    public static void initDevice(Main2Activity main2Activity) {

        try {
            if (main2Activity.biometricHandler == null) {
                // The activity is passed as both context and listener; 3, the USB interface and ""
                // are passed through to the handler unchanged.
                main2Activity.biometricHandler = new BiometricHandler(main2Activity, main2Activity, 3, BiometricDeviceHandler.USBInterface, "");
            }
            main2Activity.biometricHandler.setBiometricCallback(main2Activity);
            main2Activity.biometricHandler.biometricDeviceHandler.InitDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        initButton = (Button) findViewById(R.id.button4);

        initButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDevice(Main2Activity.this);
            }
        });
    }

    @Override
    public void onDeviceInitialized() {
        runOnUiThread(new ToastRunnable(this, "Connected : "));
    }

    @Override
    public void onCaptureCompleted(byte[] isoBytes, byte[] template, int templateLength) {

        // Only the size of the ISO data is shown; the template and its length are not used.
        showToast("isobytes : " + isoBytes.length);
    }

    @Override
    public void onDeviceResponse(String message) {

    }

    @Override
    public void onStatusReceived(int errorCode) {
        showToast("errorCode : " + errorCode);
    }

    public final void showToast(String msg) {
        runOnUiThread(new ToastRunnable(this, msg));
    }
}
