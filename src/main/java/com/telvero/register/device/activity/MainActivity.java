/*
 * A test screen for driving the device service by hand. onCreate inflates the layout, runs a
 * native signing step through SecHashInterface and AesUtil, binds the buttons and opens
 * RdPreferences. onResume then creates a new DeviceSigner and attaches every button listener, so
 * the listeners depend on the views and preferences set up in onCreate. The info, capture and
 * key-rotation buttons start RDActivity for a result, and onActivityResult parses the device-info
 * XML into DeviceInfo and shows it in a dialog. The toggle buttons flip static fields of
 * AppConstants, a class that UsbReceiver also writes.
 */
package com.telvero.register.device.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AesUtil;
import rd.lib.device.core.keystore.DeviceSigner;
import app.dallavan.callback.DeviceEventListener;
import com.dallavan.client.core.keystore.KeyStoreManager;
import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.RdPreferences;

import com.telvero.datasec.SecHashInterface;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.service.RegistrationService;
import com.telvero.register.device.utilis.DevicePropertyFile;

import org.simpleframework.xml.core.Persister;

public class MainActivity extends AppCompatActivity implements DeviceEventListener {

    public TextView infoText;
    public Button captureButton;
    public Button verifyButton;
    public Button statusButton;
    public Button usageToggleButton;
    public Button rotationToggleButton;
    public Button deleteKeyButton;
    public Button serviceButton;
    public Button infoButton;
    public Button keyRotationButton;

    /**
     * Created in onCreate; onResume reads its underlying preferences, which works because the
     * lifecycle always runs onCreate before onResume.
     */
    public RdPreferences preferences;
    public String dialogTitle;
    public String deviceInfoXml;
    public String deviceSummary;
    public AlertDialog.Builder dialogBuilder;
    public Dialog dialog;

    /**
     * The alias passed to DeviceSigner for both the sign call and the verify call, so both act on
     * the same key entry.
     */
    public String keyAlias = "key1";
    /**
     * Replaced with a new DeviceSigner on every onResume; the verify button uses whichever
     * instance was created last.
     */
    public DeviceSigner signer;

    /**
     * Returns a fixed PidOptions XML string, which the capture button passes as the PID_OPTIONS
     * extra. String.format gets no arguments and the text holds no % sign, so the text comes back
     * exactly as written, with iCount=1, fCount=0, pCount=0 and timeout=15000.
     */
    public static String buildPidOptions(MainActivity activity) {
        String pidOptions = String.format("<PidOptions ver=\"1.0\"><Opts fCount=\"0\" fType=\"0\" iCount=\"1\" iType=\"0\" pCount=\"0\" pType=\"0\" pidVer=\"2.0\" format=\"1\" env=\"S\" timeout=\"15000\" otp=\"\" wadh=\"\" posh  =\"UNKNOWN\" /><Demo></Demo></PidOptions>");
        return pidOptions;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the info button and code 2 from the capture button.
        if (requestCode == 1) {
            // Cancelled or failed results are ignored.
            if (resultCode == RESULT_OK) {
                deviceInfoXml = "";
                deviceInfoXml = data.getStringExtra("DEVICE_INFO");
                // A missing DEVICE_INFO extra gives null, which TextUtils.isEmpty treats like an
                // empty string, so the method returns without any message.
                if (TextUtils.isEmpty(deviceInfoXml)) return;
                // Any reply containing NOT READY is shown raw in an error toast instead of being
                // parsed.
                if (deviceInfoXml.contains("NOT READY")) {
                    Toast.makeText(this, "Error : " + deviceInfoXml, Toast.LENGTH_SHORT).show();
                } else {
                    Persister serializer = new Persister();
                    try {
                        // strict=false lets the Simple XML Persister skip elements and attributes
                        // that DeviceInfo does not map. Any parse failure lands in the catch below
                        // and only prints a stack trace, so no dialog appears.
                        DeviceInfo deviceInfo = serializer.read(DeviceInfo.class, deviceInfoXml, false);
                        dialogTitle = "Device Info";
                        deviceSummary = "Rds ID = " + deviceInfo.getRdsId() + "\n" +
                                "Rds Ver = " + deviceInfo.getRdsVer() + "\n" +
                                "MI = " + deviceInfo.getMi() + "\n" +
                                "DC = " + deviceInfo.getDc() + "\n";

                        // The dialog field is reset before a new dialog is built from the title
                        // and the four-line summary.
                        dialog = null;
                        dialogBuilder = AppUtils.buildAlertDialog(this, dialogTitle, deviceSummary, false);
                        // Both buttons only dismiss the dialog; the negative one does nothing
                        // beyond what the positive one does.
                        dialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This parameter shadows the dialog field, so the click dismisses
                                // the dialog interface that the framework passes in.
                                if (dialog != null) dialog.dismiss();
                            }
                        });
                        dialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) dialog.dismiss();
                            }
                        });
                        // A null text and a null listener leave no neutral button, so only the
                        // positive and negative buttons show.
                        dialogBuilder.setNeutralButton(null, null);
                        dialog = dialogBuilder.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The capture result arrives as the PID_DATA extra.
                String pidDataXML = data.getStringExtra("PID_DATA");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.initConfig(true, this);
        infoText = findViewById(R.id.textView);
        infoText.setText(null);

        SecHashInterface secHashInterface = new SecHashInterface();
        // getBytes encodes the literal's characters as they stand; the text is not Base64-decoded
        // before it is handed to the native call.
        byte[] assetKeyDATA = "Q3HJWEsweZ3OWRGkAbkLQudV3YsHN8MCC4dCa9CBXb4=".getBytes();
        secHashInterface.decryptSignedHash(assetKeyDATA, 1);

        byte[] UrlWIthRegKey = "http://203.0.113.10:8080/iDMS/".getBytes();
        try {
            // Sign the server URL, then encrypt the signature together with the URL
            byte[] SiganedUrlWIthRegKey = secHashInterface.NativeHashSign(UrlWIthRegKey, 1);
            // A null signature skips encryption. Any exception from the native signing or from
            // AesUtil is only printed, so onCreate goes on to bind the buttons.
            if (SiganedUrlWIthRegKey != null) {
                String encUrlWIthRegKey = AesUtil.encrypt(SiganedUrlWIthRegKey, new String(UrlWIthRegKey), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Field names and view ids don't line up: captureButton is R.id.button5 and verifyButton
        // is R.id.capture_button. The listeners in onResume follow the fields, not the ids.
        statusButton = findViewById(R.id.button0);
        rotationToggleButton = findViewById(R.id.button1);
        deleteKeyButton = findViewById(R.id.button2);
        usageToggleButton = findViewById(R.id.button3);
        infoButton = findViewById(R.id.button4);
        captureButton = findViewById(R.id.button5);
        verifyButton = findViewById(R.id.capture_button);
        serviceButton = findViewById(R.id.button6);
        keyRotationButton = findViewById(R.id.key_rotation);

        KeyStoreManager req = new KeyStoreManager();

        DevicePropertyFile prop = new DevicePropertyFile();

        // Must be created here because onResume reads it before any click happens.
        preferences = new RdPreferences(this);
        AppUtils.logMessage(this, "RD Ver : " + AppConstants.rdVersion);
        AppUtils.logMessage(this, "Model ID : " + AppConstants.model);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created on resume rather than in onCreate, so each return to the screen gets a new
        // signer.
        signer = new DeviceSigner(this);
        try {
            // SOFTWARE_UPDATE is the key that RDApplication blanks after an uncaught exception;
            // null is the default when the key was never written.
            String isReady = preferences.preferences.getString("SOFTWARE_UPDATE", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listeners are set again on each resume. setOnClickListener replaces the previous
        // listener, so a click never fires twice.
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showStatus(AppConstants.statusAction);
            }
        });

        deleteKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    KeyStoreManager req = new KeyStoreManager();
                    // The toast shows only if resetKeystore returns without throwing.
                    req.resetKeystore();
                    AppUtils.showToast(MainActivity.this, "Key deleted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rotationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips a static field, so the value outlives this activity within the process;
                // nothing here writes it to preferences.
                AppConstants.keyRotationEnabled = !AppConstants.keyRotationEnabled;
                Toast.makeText(MainActivity.this, "Key Rotation : " + AppConstants.keyRotationEnabled, Toast.LENGTH_SHORT).show();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RDActivity.class);
                intent.setAction("in.gov.uidai.dallavan.iris.INFO");
                // The result comes back to onActivityResult under code 1, which parses
                // DEVICE_INFO.
                startActivityForResult(intent, 1);

            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RDActivity.class);
                intent.setAction("in.gov.uidai.dallavan.iris.CAPTURE");
                intent.putExtra("PID_OPTIONS", buildPidOptions(MainActivity.this));
                startActivityForResult(intent, 2);
            }
        });

        keyRotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyStoreManager req = new KeyStoreManager();
                // The keystore is reset before the info request is sent. The request uses code 3
                // rather than the code 1 that the info button uses.
                req.resetKeystore();
                Intent intent = new Intent(MainActivity.this, RDActivity.class);
                intent.setAction("in.gov.uidai.dallavan.iris.INFO");
                startActivityForResult(intent, 3);
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is the decimal text of the current epoch milliseconds, so each click
                // signs different bytes.
                String timestamp = String.valueOf(System.currentTimeMillis());
                try {
                    // Signs the current millisecond timestamp under alias "key1", then verifies it
                    // under the same alias.
                    byte[] signature = signer.sign(timestamp.getBytes(), keyAlias);
                    // verify is given the full signature length. Any failure in signing or
                    // verifying is only printed.
                    signer.verify(timestamp.getBytes(), signature, signature.length, keyAlias);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        usageToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Does the same flip as the rotation toggle, through a local copy, on
                    // AppConstants.usageEnabled.
                    boolean isUsed = AppConstants.usageEnabled;
                    isUsed = !isUsed;
                    AppConstants.usageEnabled = isUsed;
                    Toast.makeText(MainActivity.this, "isUsed : " + isUsed, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets registrationMode to 1 in a static field shared across the process, before
                // startService runs.
                AppConstants.registrationMode = 1;
                Intent registrationIntent = new Intent(MainActivity.this, RegistrationService.class);
                startService(registrationIntent);
            }
        });

    }


    /**
     * All four DeviceEventListener callbacks have empty bodies, so device events delivered to this
     * activity change nothing on screen.
     */
    @Override
    public void onDeviceInitialized() {

    }

    @Override
    public void onCaptureCompleted(byte[] imageRaw, byte[] template, int templateLength) {

    }

    @Override
    public void onDeviceResponse(String message) {

    }

    @Override
    public void onStatusReceived(int statusCode) {

    }
}
