/*
 * Runs one fingerprint-scanner step chosen by the "Key" intent extra. "init" gets the shared
 * FingerprintDevice, stores communication standard 1 with quiet default settings, then sets up the
 * Notifier. "serialnumber" opens the first enumerated device, reads its info, shows the serial in
 * a toast and finishes. Because iritechSdk is static, "serialnumber" needs an earlier "init" in
 * the same process, or the enumeration call fails on a null reference.
 */
package com.telvero.iritechsdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.capture.CaptureConfig;
import fingerprint.device.CaptureMode;
import fingerprint.device.CaptureOperationMode;
import fingerprint.device.CaptureStatus;
import fingerprint.device.CommStandard;
import fingerprint.device.ScannerInfo;
import fingerprint.device.ErrorCode;
import fingerprint.device.FingerprintDevice;
import fingerprint.device.DeviceHandle;
import fingerprint.device.QualityMode;
import usb.control.Log2;
import usb.control.Notifier;

import java.util.ArrayList;

public class IritechHandlerActivity extends Activity {

    /**
     * Session handle used by openDevice, getDeviceInfo and closeDevice; each activity instance
     * starts with its own.
     */
    public DeviceHandle sdkSession = new DeviceHandle();
    /**
     * Static, so the instance obtained by "init" stays available to later launches of this
     * activity for "serialnumber".
     */
    public static FingerprintDevice iritechSdk;

    public ImageView captureView ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iritechhandler);

        // captureview_id must exist in activity_iritechhandler, or findViewById returns null and
        // setVisibility throws.
        captureView = findViewById(R.id.captureview_id);
        captureView.setVisibility(View.VISIBLE);

        String methodToCall = getIntent().getStringExtra("Key");

        // A missing or empty "Key" ends the activity.
        if(!TextUtils.isEmpty(methodToCall)){
            if(methodToCall.equals("init")){
                iritechSdk = FingerprintDevice.getInstance(this);
                // general
                sdkSession = new DeviceHandle();
                CaptureStatus imageStatus = new CaptureStatus();
                ErrorCode result = new ErrorCode();
                final CaptureConfig captureConfig = new CaptureConfig();

                // capture
                CaptureOperationMode operationMode = new CaptureOperationMode(1);
                CaptureMode captureMode = new CaptureMode(1);
                QualityMode quality = new QualityMode(1);
                result = new ErrorCode();

                    // comm standard
                            CommStandard comm = new CommStandard();
                            comm.setValue(1);

                            // result starts at 0 and only the two rejection branches change it, so
                            // the toast and exception below follow only from those.
                            result = new ErrorCode(0);
                            // only standard 1 is accepted, standard 2 means auto-select
                            if ((comm.value != 2) && (comm.value != 1)) {
                                result.value = 15;
                            } else if (comm.value == 2) {
                                // auto-select not supported yet
                                result.value = 20;
                            } else {

                                // Settings are static on FingerprintDevice, so they apply to every
                                // later use of the device class in this process.
                                FingerprintDevice.settings.comm = comm;

                                // One flag drives the settings' enabled state and both debug
                                // switches, so all of them stay off together.
                                boolean enabled = false;
// setting default user settins
                                FingerprintDevice.settings.verbose = false;
                                FingerprintDevice.settings.timeout = 0;
                                FingerprintDevice.settings.active = false;
                                FingerprintDevice.settings.enabled = enabled;

                                Log2.debugEnabled = enabled;
                                FingerprintDevice.verbose = enabled;
                            }
                            if (result.value != 0) {

                                Toast.makeText(getApplicationContext(), "Cannot configure the IriTech SDK. The application may not run properly.", Toast.LENGTH_SHORT).show();
                                // Nothing in onCreate catches this, so it propagates out after the
                                // toast is queued.
                                throw new NullPointerException();
                            }



                    // The init branch never calls finish, so the activity stays on screen
                    // afterwards.
                    Notifier.getInstance(this);


            }
            else if(methodToCall.equals("serialnumber")){

                ErrorCode result = new ErrorCode();



                ArrayList<String> deviceList = new ArrayList<String>();
                // Fills deviceList with device ids; only a zero result with at least one id goes
                // on.
                result = iritechSdk.enumerateDevices(deviceList);

                if (result.value == 0 &&
                        deviceList.size() > 0) {
                    // With several scanners attached, only the first listed one is used.
                    String singleDeviceId = deviceList.get(0);

                    result = iritechSdk.openDevice(singleDeviceId, sdkSession);
                    // 0: opened, 5: already open, 6: access denied
                    if ((result.value == 0) ||
                            (result.value == 5)) {
                        // Only a device opened here is closed again; one already open stays open.
                        boolean openedHere = result.value == 0;
                        ScannerInfo deviceInfo = new ScannerInfo();
                        // Info is read before the possible close, so the session is still open for
                        // the query.
                        result = iritechSdk.getDeviceInfo(sdkSession, deviceInfo);
                        if (openedHere) {
                            iritechSdk.closeDevice(sdkSession);
                        }
                        // A non-zero info result skips both the toast and finish, leaving the
                        // activity open.
                        if (result.value == 0) {

                            showToast("Device info ... "+deviceInfo.serialNumber);

                            finish();

                        }
                    } else if (result.value == 6) {

                        Toast.makeText(getApplicationContext(), "Device access denied. Scanning device ...", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Open device failed. Scanning device ...", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } else {
                    // Reached both when enumeration fails and when it returns an empty list.
                    Toast.makeText(getApplicationContext(), "Device not found", Toast.LENGTH_SHORT).show();
                    finish();
                }


            }
            else   if(methodToCall.equals("capture")){

            }
        } else {
            finish();
        }


    }

    /**
     * Uses the application context, so the toast can still show after finish().
     */
    public final void showToast(final String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }




}
