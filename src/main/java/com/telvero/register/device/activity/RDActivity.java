/*
 * Serves one request from a calling app against a biometric capture device, hands the answer back
 * through setResult, then finishes. onCreate checks the device model, manufacturer and app
 * signature and registers a local broadcast receiver. Once AppUtils.isReady allows it, onCreate
 * calls runAction, which picks a path by intent action: device info, capture, post-auth device
 * commands, or a plain serial-number query. Device callbacks, the broadcast receiver and
 * onActivityResult all pass numeric status codes into handleStatusCode, which either moves the
 * flow on (start capture, send info, build PID data) or ends it through one of the finishWith
 * methods. The USING_ANOTHER_APP preference works as a busy flag: runAction sets it true, and
 * onDestroy and most finishing paths write it back to false, so a request that arrives meanwhile
 * is answered with 710.
 */
package com.telvero.register.device.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import a.b.h.a.p;

import app.dallavan.callback.DeviceEventListener;
import app.dallavan.capture.PidBuilder;
import com.dallavan.client.core.keystore.KeyStoreManager;
import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.AuthResponseParser;
import app.dallavan.xml.DeviceResponse;
import app.dallavan.xml.DialogHelper;
import app.dallavan.xml.PermissionHelper;
import app.dallavan.xml.PidOptsValidation;
import app.dallavan.xml.PostAuthResp;
import app.dallavan.xml.RdPreferences;
import app.dallavan.xml.RdResponse;
import app.dallavan.xml.RdUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.datasec.SecHashInterface;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.PidData;
import com.telvero.register.device.model.Resp;
import com.telvero.register.device.sensor.BiometricHandler;
import com.telvero.register.device.service.DownloadService;
import com.telvero.register.device.service.RegistrationService;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.register.device.utilis.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

public class RDActivity extends Activity implements DeviceEventListener {

    /**
     * Decrypted device certificate read from the keystore, held statically. runAction fills it for
     * info and capture requests, and an empty value sends those requests straight on without the
     * checksum comparison.
     */
    public static String keystoreCertificate = "";

    /**
     * Result of checkAppSignature: 0 when one package signature matched, 1 otherwise. A 1 stops
     * onCreate behind an exit dialog.
     */
    public int signatureStatus;
    public TextView progressText;
    public String postAuthData;
    public RelativeLayout progressLayout, fpProgressLayout;
    public ImageView irisImageView;
    public AlertDialog.Builder apkDialogBuilder, errorDialogBuilder;
    public AlertDialog.Builder alertDialogBuilder;
    public BiometricHandler biometricHandler;
    public DevicePropertyFile devicePropertyFile;
    /**
     * Built in handleStatusCode case 6 once every requested capture is in; its pidData string
     * becomes the PID_DATA result.
     */
    public PidBuilder captureTask;
    public PidOptsValidation pidOptionsValidator;
    public AuthResponseParser postAuthValidator;
    public Dialog currentDialog;
    public Intent serviceIntent;
    public UsbManager usbManager;
    public String action;
    /**
     * Raw XML from the PID_OPTIONS and POST_AUTH intent extras; an empty value ends the request
     * with error 100.
     */
    public String pidOptionsXml, postAuthXml;
    public RdPreferences prefsHelper;
    /**
     * Read in onCreate from MyPrefs "isfirstrun", default true. runAction uses it to generate a
     * UUID and copy certificate assets once, then stores false.
     */
    public Boolean isFirstRun;
    /**
     * Keyed by capture index, which is the value of captureCount when the capture arrived, so the
     * first capture is stored under 0. The status and quality maps below use the same keys, and
     * PidBuilder receives all four maps.
     */
    public HashMap<Integer, byte[]> fingerImages, fingerTemplates;
    public HashMap<Integer, Integer> captureStatusMap, qualityPercentMap;
    public String errorMessage;
    /**
     * isCaptureAction decides whether errors go back as PID_DATA or as RD info, and whether
     * finishWithResultCode adds DEVICE_INFO. isPostAuth routes status 12 to dispatchDeviceCommand.
     * checksumValid, set by verifyChecksums, must be true before a capture starts.
     */
    public boolean isCaptureAction = false, isPostAuth = false, checksumValid = false;
    /**
     * Number of successful captures so far; capture keeps repeating until it equals the size of
     * the PID options' listPosh.
     */
    public int captureCount = 0;
    /**
     * Consecutive poor-quality results (status 11); a successful capture resets it to 0, and the
     * third in a row ends the request.
     */
    public int retryCount = 0;
    public int captureStatus = 0, captureQualityPercent = 0;
    /**
     * Guards registerRdReceiver so the receiver is registered at most once between unregister
     * calls.
     */
    public boolean receiverRegistered = false;
    /**
     * Keystore checksum read from the property file, compared with the SHA-256 hex of the
     * decrypted certificate.
     */
    public String lastChecksum = "";
    public String resultStatus = "", resultState = "";
    /**
     * verifyChecksums fills only one of these, depending on the environment; the other keeps
     * whatever it held before, initially empty.
     */
    public String fallbackChecksum = "", storedChecksum = "";
    public String envPath = "";
    public String hashInput = "";
    public String latestCertPath = "";

    /**
     * Listens for local broadcasts with action rd_service. errorMessage is stored before branching
     * because cases 14 and 23 of handleStatusCode display it. Code 108 only updates the progress
     * text and keeps the activity open. Every other code, including 0 when the statusCode extra is
     * missing, goes through handleStatusCode.
     */
    public BroadcastReceiver dallaVanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int responseCode = intent.getIntExtra("statusCode", 0);
            errorMessage = intent.getStringExtra("errorMessage");
            if (responseCode == 108) {
                progressText.setText(errorMessage);
            } else {
                handleStatusCode(responseCode, null, null);
            }
        }
    };

    /**
     * Static entry to finishWithResultCode, used from dialog listeners that hold only a reference
     * to the activity.
     */
    public static void finishWithError(RDActivity activity, int errorCode, boolean ignorePrefsHelper) {
        activity.finishWithResultCode(errorCode, ignorePrefsHelper);
    }

    /**
     * Hashes each signing certificate of this package with SHA-1 (the "SHA" algorithm name) and
     * Base64-encodes the digest. Each result is compared with the value SecHashInterface decrypts
     * from AppConstants.signatureKey. Returns 0 at the first match, and 1 when none match, when
     * the package has no signatures, or when any step throws.
     */
    public static int checkAppSignature(Context context, SecHashInterface secHashInterface) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // Base64.DEFAULT ends its output with a newline; removing it keeps the string
                // comparable to the decrypted value.
                currentSignature = currentSignature.replace("\n", "");
                //Compare signatures
                String r = secHashInterface.decryptSignedHash(AppConstants.signatureKey.getBytes(), 1);
                // Exact, case-sensitive comparison; any mismatch moves on to the next signature,
                // and after the last one the method returns 1.
                if (r.equals(currentSignature)) {
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Sets up views and preferences, then runs a chain of gates before any request is served:
     * optional model check, optional manufacturer check, device list loading, permission request
     * and signature check. Each failed gate either shows a dialog and returns, or finishes with
     * 999. Only after all pass does it record the requested permissions and call runAction, if
     * AppUtils.isReady agrees.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.activity_rd_service);

        // Read before anything else so runAction knows whether first-install asset copying is
        // still needed.
        isFirstRun = getSharedPreferences("MyPrefs", MODE_PRIVATE).getBoolean("isfirstrun", true);
        progressLayout = findViewById(R.id.progressLayout);
        fpProgressLayout = findViewById(R.id.fp_progressLayout);
        progressText = findViewById(R.id.progress_textView);
        irisImageView = findViewById(R.id.iris_imageView);
        prefsHelper = new RdPreferences(this);

        // When AppConstants.checkDeviceModel is set, Build.MANUFACTURER, MODEL and PRODUCT must
        // each equal the expected constant, ignoring case. Otherwise a dialog appears whose Exit
        // button finishes with 999. The return leaves the activity open behind that dialog until
        // the user taps.
        if (AppConstants.checkDeviceModel) {
            String deviceMake = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            String product = Build.PRODUCT;
            boolean isMatched = deviceModel.equalsIgnoreCase(AppConstants.expectedModel) && deviceMake.equalsIgnoreCase(AppConstants.expectedMake) && product.equalsIgnoreCase(AppConstants.expectedProduct);
            if (!isMatched) {
                DialogHelper.showDialog(this, "Device Error!", "Device is not compatible", "Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithError(RDActivity.this, 999, false);
                    }
                }, 1).show();
                return;
            }
        }

        try {

            // The USB manager and the receiver are set up before reading the intent, so status
            // broadcasts can be handled even if later setup fails.
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            registerRdReceiver();
            Intent intent = getIntent();
            action = intent.getAction();
            // Only one of these extras is used per request: PID_OPTIONS for capture actions,
            // POST_AUTH for the post-auth action.
            pidOptionsXml = intent.getStringExtra("PID_OPTIONS");
            postAuthXml = intent.getStringExtra("POST_AUTH");
            fingerImages = new HashMap<>();
            fingerTemplates = new HashMap<>();
            captureStatusMap = new HashMap<>();
            qualityPercentMap = new HashMap<>();
            ArrayList<String> listPosh = new ArrayList<>();

            // initConfig runs before DevicePropertyFile is created and before the device list is
            // loaded here.
            AppUtils.initConfig(true, this);
            devicePropertyFile = new DevicePropertyFile();

            // When this flag is set, the request ends with 999 only if manufacturer, brand and
            // model all differ from their fixed values, because the three negated tests are joined
            // with AND. For example, a matching brand alone is enough to pass.
            if (AppConstants.blockNonVisionTek) {
                if (!Build.MANUFACTURER.equalsIgnoreCase("VISIONTEK") && !Build.BRAND.equalsIgnoreCase("VISIONTEK") && !Build.MODEL.equalsIgnoreCase("VA 21")) {
                    AppUtils.showToast(this, getString(R.string.q2pos_security_issue));
                    finishWithResultCode(999, false);
                    return;
                }
            }

            // The device list lives in AppUtils statically, so it is loaded only when it is still
            // empty, such as on the first launch of the process.
            if (AppUtils.deviceList.isEmpty()) {
                AppUtils.loadDevices(this, false);
            }
            if (AppUtils.needsPermissionCheck()) {
                AppUtils.requestPermissions(this);
            }

            // A failed signature check shows a dialog whose Exit button calls finish directly,
            // without setting a result; the return keeps the rest of onCreate from running.
            SecHashInterface secHashInterface = new SecHashInterface();
            signatureStatus = checkAppSignature(this, secHashInterface);
            if (signatureStatus == 1) {
                DialogHelper.showDialog(this, "Signature Tampered!", "Signature verification failed", "Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, 1).show();
                return;
            }

        } catch (Exception e) {
            // Any exception in the setup block is logged to Firebase Crash and ends the request
            // with 999 before runAction can run.
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithResultCode(999, false);
            return;
        }

        // Runs again after the checks. The prefs helper, USB manager and maps are created anew,
        // and registerRdReceiver does nothing this time because receiverRegistered is already
        // true.
        prefsHelper = new RdPreferences(this);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        registerRdReceiver();
        fingerImages = new HashMap<>();
        fingerTemplates = new HashMap<>();
        captureStatusMap = new HashMap<>();
        qualityPercentMap = new HashMap<>();
        ArrayList<String> listPosh = new ArrayList<>();

        try {
            // The permission helper is seeded with every permission the manifest requests. When
            // isReady returns false, onCreate stops here; runAction can still be reached later
            // from onActivityResult or onRequestPermissionsResult.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            PermissionHelper.deniedPermissions = info.requestedPermissions;

            if (AppUtils.isReady(this, true)) {
                runAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            // A failure while starting is returned in PID format with code 999, whatever the
            // action.
            finishWithPidError(999);
        }
    }

    /**
     * Stops RegistrationService if it is running, unregisters the local receiver and clears the
     * flag, so the next registerRdReceiver (for example in onResume) registers again.
     */
    public final void unregisterRdReceiver() {
        if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.RegistrationService")) {
            RDActivity.this.stopService(new Intent(RDActivity.this, RegistrationService.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dallaVanReceiver);
        receiverRegistered = false;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Exceptions are printed and not
     * rethrown, so the caller carries on whether or not the file was written.
     */
    public final void copyStreamToFile(InputStream inputStream, File outputFile) {
        try {
            OutputStream out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            inputStream.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Touches the device only when the stored USB connection flag is true: it stops and drops the
     * low-level handler if its connection is established, then releases the outer handler. The
     * busy flag is cleared on both the normal and the exception path. DownloadFile's callback
     * reference to this activity is dropped here.
     */
    @Override
    public void onDestroy() {
        try {
            AppConstants.deviceConnected = prefsHelper.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", false);
            if (AppConstants.deviceConnected) {
                if (biometricHandler != null) {
                    BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                    if (deviceHandler != null && deviceHandler.isconnectionEstablishment()) {
                        biometricHandler.biometricDeviceHandler.onStop();
                        biometricHandler.biometricDeviceHandler = null;
                    }
                    biometricHandler.release();
                    AppConstants.captureInProgress = false;
                }
                biometricHandler = null;
            }

            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
            DownloadFile.callbackActivity = null;
        } catch (Exception e) {
            e.printStackTrace();
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
        }

        super.onDestroy();
    }

    /**
     * Callback after the device is initialised. DEVICEINFO actions return the serial number as
     * Serial_no and finish at once. Every other action starts RegistrationService with the serial
     * and model, and the service's status codes then return through the rd_service receiver, where
     * code 12 resumes capture, post-auth or device info.
     */
    @Override
    public void onDeviceInitialized() {
        if (action.equals("in.gov.uidai.dallavan.POSTAUTH")) {
            // A running service is stopped first, so the new start carries this device's serial
            // and model. Only the POSTAUTH path with no service running adds operation_type=true.
            if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.RegistrationService")) {
                RDActivity.this.stopService(new Intent(RDActivity.this, RegistrationService.class));
                serviceIntent = new Intent(RDActivity.this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getModel());
                startService(serviceIntent);
            } else {
                serviceIntent = new Intent(RDActivity.this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getModel());
                serviceIntent.putExtra("operation_type", true);
                startService(serviceIntent);
            }
        } else {
            if (action.equals("in.gov.uidai.dallavan.fp.DEVICEINFO") || action.equals("in.gov.uidai.dallavan.iris.DEVICEINFO")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Serial_no", biometricHandler.getSerialNo());
                RDActivity.this.setResult(RESULT_OK, returnIntent);
                // The receiver is unregistered and the device released before finish, since this
                // path does not go through a finishWith method.
                unregisterRdReceiver();
                releaseBiometricDevice();
                finish();
            } else {
                if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.RegistrationService")) {
                    RDActivity.this.stopService(new Intent(RDActivity.this, RegistrationService.class));
                    serviceIntent = new Intent(RDActivity.this, RegistrationService.class);
                    serviceIntent.putExtra("serial_no", biometricHandler.getSerialNo());
                    serviceIntent.putExtra("model", biometricHandler.getModel());
                    startService(serviceIntent);
                } else {
                    serviceIntent = new Intent(RDActivity.this, RegistrationService.class);
                    serviceIntent.putExtra("serial_no", biometricHandler.getSerialNo());
                    serviceIntent.putExtra("model", biometricHandler.getModel());
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Picks the expected checksum and certificate file by environment. P reads the production
     * checksum property into fallbackChecksum and hashes prodCertPath; PP reads the pre-production
     * one into storedChecksum and hashes preProdCertPath. Returns true with checksumMismatch false
     * when the chosen file's SHA-256 matches, true with checksumMismatch true when only the latest
     * production certificate matches, true when either checksum field is null, and otherwise
     * false.
     */
    public final boolean verifyChecksums() {
        try {
            if (AppConstants.envType.equals("P")) {
                fallbackChecksum = devicePropertyFile.getProperty("uidaipro_checksum");
                envPath = "/p";
                hashInput = AppConstants.prodCertPath;
            } else if (AppConstants.envType.equals("PP")) {
                storedChecksum = devicePropertyFile.getPreProdProperty("uidaiprepro_checksum");
                envPath = "/pp";
                hashInput = AppConstants.preProdCertPath;
            }

            // For environments other than P and PP, hashInput keeps its earlier value and no
            // checksum field is refreshed.
            byte[] bFile = RdUtils.readFileBytes(hashInput);

            MessageDigest sha256Hash = MessageDigest.getInstance("SHA-256");
            sha256Hash.reset();
            byte[] sha256sum = sha256Hash.digest(bFile);
            String sha256sumHex = RdUtils.toHex(sha256sum);

            // The latest production certificate is hashed in every environment, as the second
            // candidate for a match.
            latestCertPath = AppConstants.latestProdCertPath;
            byte[] latestPorBytes = RdUtils.readFileBytes(latestCertPath);
            MessageDigest sha2562 = MessageDigest.getInstance("SHA-256");
            sha2562.reset();
            byte[] latestPorHashByte = sha2562.digest(latestPorBytes);
            String latestPorHashStr = RdUtils.toHex(latestPorHashByte);

            // Both checksum fields are compared ignoring case, because the stored value may use
            // either hex case.
            if (sha256sumHex.equalsIgnoreCase(storedChecksum) || sha256sumHex.equalsIgnoreCase(fallbackChecksum)) {
                AppConstants.checksumMismatch = false;
                AppConstants.pendingMessage = "";
                AppConstants.pendingDetail = "";
                return true;
            } else if (latestPorHashStr.equalsIgnoreCase(storedChecksum) || latestPorHashStr.equalsIgnoreCase(fallbackChecksum)) {
                // Only the latest production certificate matches the stored checksum
                AppConstants.checksumMismatch = true;
                AppConstants.pendingMessage = "";
                AppConstants.pendingDetail = "";
                return true;
            } else if (storedChecksum == null || fallbackChecksum == null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithResultCode(999, false);
            return false;
        }
    }

    /**
     * Always drops the previous handler before building a new one from AppUtils.deviceType,
     * connType and AppConstants.bluetoothMac. Those statics must already be set, which
     * checkDeviceState or runAction does, before this is called. The new handler gets this
     * activity as its callback before InitDevice is invoked.
     */
    public final void initBiometricDevice() {
        releaseBiometricDevice();
        biometricHandler = new BiometricHandler(this, this, AppUtils.deviceType, AppUtils.connType, AppConstants.bluetoothMac);
        biometricHandler.setBiometricCallback(this);
        biometricHandler.biometricDeviceHandler.InitDevice();
    }

    /**
     * Retry calls startCapture again with the counters unchanged; Cancel returns a PID error
     * carrying errCode. Both clear errorDialogBuilder before acting.
     */
    public final void showRetryDialog(String msg, final int errCode, String okButtonTxt) {
        errorDialogBuilder = AppUtils.buildAlertDialog(RDActivity.this, getString(R.string.failed), msg, false);
        errorDialogBuilder.setPositiveButton(okButtonTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorDialogBuilder = null;
                startCapture();
            }
        });
        errorDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorDialogBuilder = null;
                finishWithPidError(errCode);
            }
        });
        errorDialogBuilder.show();
    }

    /**
     * Every completed capture is handled as status 6; the template length argument is not used.
     */
    @Override
    public void onCaptureCompleted(final byte[] imageRaw, final byte[] mosipTemplateInfo, int isoTemplateLength) {
        handleStatusCode(6, imageRaw, mosipTemplateInfo);
    }

    /**
     * Works with no handler present, and captureInProgress is cleared either way. The gc calls
     * only ask the runtime to collect; they do not force it.
     */
    public final void releaseBiometricDevice() {
        if (biometricHandler != null) {
            biometricHandler.release();
            AppConstants.captureInProgress = false;
        }
        biometricHandler = null;
        AppConstants.captureInProgress = false;
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        System.gc();
    }

    /**
     * Handles the reply to a post-auth device command. Only one pending flag is consumed, checked
     * in the order print, battery, firmware; with none set, the toast and hiding the progress view
     * are all that happen. Each branch builds a PostAuthResp with a device part and an rd part,
     * serializes it to XML with Simple's Persister and returns it as POST_AUTH_DATA.
     */
    @Override
    public void onDeviceResponse(String msg) {
        AppUtils.showToast(getApplicationContext(), msg);
        progressLayout.setVisibility(View.GONE);

        if (AppConstants.isPrintPending) {
            // The flag is cleared first, so a later response cannot take this branch again.
            AppConstants.isPrintPending = false;
            try {
                // For print, "0" means success. Any other msg is parsed as an integer to look up
                // an error message; for example "5" with no message gives description FAILED. A
                // non-numeric msg throws and ends with 999.
                if (msg.equalsIgnoreCase("0")) {
                    resultStatus = "SUCCESS";
                    resultState = "READY";
                } else {
                    String localizedErrorMsg = AppUtils.getErrorMessage(Integer.valueOf(msg));
                    if (localizedErrorMsg == null || localizedErrorMsg.isEmpty()) {
                        resultStatus = "FAILED";
                    } else {
                        resultStatus = localizedErrorMsg;
                    }
                    resultState = "READY";
                }

                PostAuthResp printData = new PostAuthResp();
                DeviceResponse
                        deviceResponse = new DeviceResponse();
                deviceResponse.devErrorCode = msg;
                deviceResponse.description = resultStatus;
                deviceResponse.responseValue = "";

                RdResponse rd = new RdResponse();
                rd.errorCode = "0";
                rd.description = "Success";
                rd.status = resultState;
                printData.device = deviceResponse;
                printData.rd = rd;
                Persister serializer = new Persister();

                StringWriter writer = new StringWriter();
                serializer.write(printData, writer);
                // The print result has its line breaks stripped; the battery and firmware results
                // below keep them.
                postAuthData = writer.toString().replaceAll("\n|\r", "");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("POST_AUTH_DATA", postAuthData);
                setResult(RESULT_OK, returnIntent);

                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                prefsHelper.editor.commit();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithResultCode(999, false);
            }

        } else if (AppConstants.isBatteryPending) {

            AppConstants.isBatteryPending = false;

            try {
                // Battery reports any non-empty reply as SUCCESS/READY and passes the reply itself
                // as responseValue. An empty reply gives FAILED/NOTReady, while devErrorCode stays
                // "0" either way.
                if (!msg.isEmpty()) {
                    resultStatus = "SUCCESS";
                    resultState = "READY";
                } else {
                    resultStatus = "FAILED";
                    resultState = "NOTReady";
                }

                PostAuthResp batteryData = new PostAuthResp();
                DeviceResponse
                        deviceResponse = new DeviceResponse();
                deviceResponse.devErrorCode = "0";
                deviceResponse.description = resultStatus;
                deviceResponse.responseValue = msg;

                RdResponse rd = new RdResponse();
                rd.errorCode = "0";
                rd.description = "Success";
                rd.status = resultState;
                batteryData.device = deviceResponse;
                batteryData.rd = rd;
                Persister serializer = new Persister();

                StringWriter writer = new StringWriter();
                serializer.write(batteryData, writer);
                postAuthData = writer.toString();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("POST_AUTH_DATA", postAuthData);
                setResult(RESULT_OK, returnIntent);

                // The battery and firmware branches release the device before finishing, unlike
                // the print branch.
                releaseBiometricDevice();
                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                prefsHelper.editor.commit();
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithResultCode(999, false);
            }

        } else if (AppConstants.isFirmwarePending) {

            AppConstants.isFirmwarePending = false;

            try {
                // Firmware follows the same rule as battery: a non-empty reply is the version
                // string and counts as success.
                if (!msg.isEmpty()) {
                    resultStatus = "SUCCESS";
                    resultState = "READY";
                } else {
                    resultStatus = "FAILED";
                    resultState = "NOTReady";
                }

                PostAuthResp firmwareData = new PostAuthResp();
                DeviceResponse
                        deviceResponse = new DeviceResponse();
                deviceResponse.devErrorCode = "0";
                deviceResponse.description = resultStatus;
                deviceResponse.responseValue = msg;

                RdResponse rd = new RdResponse();
                rd.errorCode = "0";
                rd.description = "Success";
                rd.status = resultState;
                firmwareData.device = deviceResponse;
                firmwareData.rd = rd;
                Persister serializer = new Persister();

                StringWriter writer = new StringWriter();
                serializer.write(firmwareData, writer);
                postAuthData = writer.toString();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("POST_AUTH_DATA", postAuthData);
                setResult(RESULT_OK, returnIntent);

                releaseBiometricDevice();
                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                prefsHelper.editor.commit();
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithResultCode(999, false);
            }
        }
    }

    /**
     * Starts one capture. It runs for the first capture and again after each successful one, until
     * listPosh is filled. checkDeviceState returns -2 after it has already finished the activity,
     * so that case returns silently, and -1 or a device that is not ready ends with 720. A
     * Bluetooth device (state 2) with a ready handler captures at once; every other case goes
     * through the multi-scanner and download checks and, without a ready handler, initialises the
     * device, with capture resuming on status 12.
     */
    public final void startCapture() {
        int bioDevicesCount = pidOptionsValidator.fptype;
        isCaptureAction = true;

        int deviceState = checkDeviceState();
        if (deviceState == -2) return;
        if (!AppConstants.deviceReady || deviceState == -1) {
            finishWithResultCode(720, false);
            return;
        }
        // Bluetooth device that is already initialised
        if (deviceState == 2 && biometricHandler != null && biometricHandler.isReady()) {
            // The timeout from the PID options is applied before capture starts, so each capture
            // uses the caller's limit.
            biometricHandler.biometricDeviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);
            p.t(this, R.raw.beep2);
            // Capture starts only when verifyChecksums succeeded earlier in runAction; otherwise
            // the request ends with 240.
            if (checksumValid) {
                progressLayout.setVisibility(View.GONE);
                fpProgressLayout.setVisibility(View.VISIBLE);
                irisImageView.setVisibility(View.VISIBLE);
                BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                if (deviceHandler != null) {
                    deviceHandler.StartCapture(irisImageView);
                } else {
                    initBiometricDevice();
                }
                AppUtils.logMessage(RDActivity.this, "checksum verify success");
                return;
            }
            finishWithResultCode(240, false);
            AppUtils.logMessage(RDActivity.this, "checksum verify failed");
            return;
        }

        // Reached for USB states, and for Bluetooth when the handler is missing or not ready.
        if (AppConstants.multiScanner) {
            finishWithResultCode(720, false);
        } else if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.DownloadService")) {
            AppUtils.showToast(this, "S/W downloading " + DownloadFile.downloadProgress + " %");
            finishWithPidError(1000);
        } else {
            if (biometricHandler != null && biometricHandler.isReady()) {
                p.t(this, R.raw.beep2);

                if (checksumValid) {
                    progressLayout.setVisibility(View.GONE);
                    fpProgressLayout.setVisibility(View.VISIBLE);
                    biometricHandler.biometricDeviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);

                    irisImageView.setVisibility(View.VISIBLE);
                    BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                    if (deviceHandler != null) {
                        deviceHandler.StartCapture(irisImageView);
                    } else {
                        initBiometricDevice();
                    }
                } else {
                    finishWithResultCode(240, false);
                }

            } else {
                // After initialisation, onDeviceInitialized starts RegistrationService, and its
                // status 12 calls startCapture again because isCaptureAction is still true.
                initBiometricDevice();
            }
        }
    }

    /**
     * Status callbacks from the device handler take the same path as broadcast codes.
     */
    @Override
    public void onStatusReceived(int responseCode) {
        handleStatusCode(responseCode, null, null);
    }

    /**
     * Path for INFO actions. It shares the state checks with startCapture, but refuses with a
     * plain result code 1000 while downloading. Bluetooth (state 2) always initialises the device
     * again. USB reuses a ready handler and answers at once through sendDeviceInfo; otherwise it
     * initialises, and status 12 with both flags false later leads to sendDeviceInfo.
     */
    public final void startDeviceInfo() {
        isCaptureAction = false;

        int deviceState = checkDeviceState();
        if (deviceState == -2)
            return;
        if (!AppConstants.deviceReady || deviceState == -1) {
            finishWithResultCode(720, false);
            return;
        }
        if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.DownloadService")) {
            AppUtils.showToast(this, "S/W downloading " + DownloadFile.downloadProgress + " %");
            finishWithResultCode(1000, false);
        } else {
            if (deviceState == 2) {
                initBiometricDevice();
            } else {
                if (biometricHandler == null || !biometricHandler.isReady()) {
                    initBiometricDevice();
                } else {
                    sendDeviceInfo();
                }
            }
        }
    }

    /**
     * Recovery when a USB device's keystore certificate no longer matches the stored checksum.
     * Counters are zeroed and isCaptureAction is set, so status 12 resumes capture after
     * registering again. It creates a handler if needed, clears the busy flag, calls the property
     * file's clear and resetKeystore, then starts RegistrationService. Without an attached USB
     * device it ends with 720.
     */
    public void onKeystoreTamperedWithUsb(KeyStoreManager keyStoreManager) {
        AppUtils.showToast(this, "Keystore tampered");
        lastChecksum = "";
        isCaptureAction = true;
        retryCount = 0;
        captureCount = 0;
        ArrayList<String> listPosh = pidOptionsValidator.listPosh;

        boolean isUSBAttached = AppUtils.checkUsbDevice((UsbManager) getSystemService(Context.USB_SERVICE), false);
        if (isUSBAttached) {
            AppConstants.deviceReady = true;
            if (biometricHandler == null) {
                biometricHandler = new BiometricHandler(this, this, AppUtils.deviceType, AppUtils.connType, AppConstants.bluetoothMac);
            }
            prefsHelper = new RdPreferences(this);
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
            devicePropertyFile.clear();
            keyStoreManager.resetKeystore();
            startService(new Intent(this, RegistrationService.class));
        } else {
            finishWithResultCode(720, false);
        }
    }

    /**
     * Same recovery for a Bluetooth device: it forces device type 5 with the Bluetooth interface
     * and skips the USB attachment check.
     */
    public void onKeystoreTamperedReset(KeyStoreManager keyStoreManager) {
        AppUtils.showToast(this, "Keystore tampered");
        AppUtils.deviceType = 5;
        AppUtils.connType = BiometricDeviceHandler.BluetoothInterface;
        lastChecksum = "";
        isCaptureAction = true;
        retryCount = 0;
        captureCount = 0;
        ArrayList<String> listPosh = pidOptionsValidator.listPosh;
        if (biometricHandler == null) {
            biometricHandler = new BiometricHandler(this, this, AppUtils.deviceType, AppUtils.connType, AppConstants.bluetoothMac);
        }
        prefsHelper = new RdPreferences(this);
        prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
        prefsHelper.editor.commit();
        devicePropertyFile.clear();
        keyStoreManager.resetKeystore();
        startService(new Intent(this, RegistrationService.class));
    }

    /**
     * Sends the pending post-auth command to a ready Bluetooth device: print data, battery status
     * or firmware version, in that priority. The reply comes back through onDeviceResponse. In a
     * USB state, or without a ready handler, the device is initialised instead, and status 12 with
     * isPostAuth set calls this method again. With a ready Bluetooth handler but no flag set, it
     * returns without finishing.
     */
    public final void dispatchDeviceCommand() {
        isCaptureAction = false;

        int deviceState = checkDeviceState();
        if (deviceState == -2)
            return;
        if (!AppConstants.deviceReady || deviceState == -1) {
            finishWithResultCode(720, false);
            return;
        }
        if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.DownloadService")) {
            AppUtils.showToast(this, "S/W downloading " + DownloadFile.downloadProgress + " %");
            finishWithResultCode(1000, false);
            return;
        }
        if (deviceState == 2 && biometricHandler != null && biometricHandler.isReady()) {
            if (AppConstants.isPrintPending) {
                BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                if (deviceHandler != null) {
                    deviceHandler.getPrint(AppConstants.printData);
                    return;
                }
                initBiometricDevice();
                return;
            }
            if (AppConstants.isBatteryPending) {
                BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                if (deviceHandler != null) {
                    deviceHandler.getBatteryStatus();
                    return;
                }
                initBiometricDevice();
                return;
            }
            if (AppConstants.isFirmwarePending) {
                BiometricDeviceHandler deviceHandler = biometricHandler.biometricDeviceHandler;
                if (deviceHandler != null) {
                    deviceHandler.getFirmWareVersion();
                    return;
                }
                initBiometricDevice();
            }
            return;
        }
        initBiometricDevice();
    }

    /**
     * Answers an INFO request. The DEVICE_INFO XML is built from the second system property entry,
     * the decrypted certificate, fixed constants and the device serial; line breaks are stripped,
     * and it is returned with RD_SERVICE_INFO marked READY. A missing handler, property data or
     * certificate ends with 999, as does an array with fewer than two entries, which throws inside
     * the try.
     */
    public final void sendDeviceInfo() {
        try {
            KeyStoreManager keyStoreManager =
                    new KeyStoreManager();
            final String deviceCertificate = keyStoreManager.decryptValue(AppConstants.keyAlias, false);

            String sysPropData[] = null;

            if (devicePropertyFile != null) {
                sysPropData = devicePropertyFile.getSystemProperties();
            }

            if (biometricHandler == null || sysPropData == null || deviceCertificate == null) {
                finishWithResultCode(999, false);
                return;
            }

            // The busy flag is cleared before the result is built, so it is already false even if
            // building fails.
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();

            DeviceInfo deviceInfo = AppUtils.buildDeviceInfo(sysPropData[1], AppConstants.rdsId, deviceCertificate, AppConstants.deviceCode, AppConstants.dpId, AppConstants.rdVersion, biometricHandler.getSerialNo());

            Persister serializerProCode = new Persister();

            StringWriter stringWriter = new StringWriter();
            serializerProCode.write(deviceInfo, stringWriter);
            String rdServicesInfo = stringWriter.toString();
            rdServicesInfo = rdServicesInfo.replaceAll("\n|\r", "");

            String rdInfo = AppUtils.buildDallaVanInfo("READY");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("RD_SERVICE_INFO", rdInfo);
            returnIntent.putExtra("DEVICE_INFO", rdServicesInfo);
            setResult(RESULT_OK, returnIntent);

            releaseBiometricDevice();
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithResultCode(999, false);
        }
    }

    /**
     * Request code 0 is the settings screen opened by showPermissionDialog, and it retries the
     * readiness check like code 1. Code 2 with RESULT_OK carries a Bluetooth MAC in the "mac"
     * extra and initialises the device with it. Cancelling returns -3, as a PID error during
     * capture or a result code otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                try {
                    registerRdReceiver();

                    if (AppUtils.isReady(this, false)) {
                        runAction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishWithPidError(730);
                }
                break;

            case 1:
                try {
                    registerRdReceiver();

                    if (AppUtils.isReady(this, false)) {
                        runAction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishWithPidError(730);
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        AppConstants.bluetoothMac = data.getStringExtra("mac");
                        initBiometricDevice();
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishWithPidError(730);
                    }
                } else if (isCaptureAction) {
                    finishWithPidError(-3);
                } else {
                    finishWithResultCode(-3, false);
                }
                break;
        }
    }

    /**
     * Classifies the connection from two inputs: whether the Bluetooth adapter is enabled and the
     * DEVICE_CONN_STATUS_FLAG preference. Neither gives -1. Bluetooth on without the flag gives 2
     * and sets the Bluetooth device globals from index 5. With the flag set, USB wins whatever the
     * Bluetooth state: -1 if no USB device is found, -2 after finishing with 720 when multiScanner
     * is set, 0 when connected id and mode both equal the expected ones, else 1. For example,
     * equal ids but different modes gives 1 and clears captureInProgress.
     */
    public final int checkDeviceState() {
        int deviceState = -1;

        // Sets the static btEnabled that the branches below read; a failing preference read
        // returns -1 before any branch.
        AppConstants.btEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        try {
            AppConstants.deviceConnected = prefsHelper.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", false);
        } catch (Exception e) {
            e.printStackTrace();
            return deviceState;
        }
        try {
            AppConstants.deviceConnected = prefsHelper.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", false);
        } catch (Exception e) {
            e.printStackTrace();
            return deviceState;
        }

        if (!AppConstants.btEnabled && !AppConstants.deviceConnected) {
            AppUtils.logMessage(getApplicationContext(), "Device Not Connected");
            deviceState = -1;
            return deviceState;
        } else if (!AppConstants.btEnabled && AppConstants.deviceConnected) {

            boolean isUSBAttached = AppUtils.checkUsbDevice(usbManager, true);
            if (isUSBAttached) {
                AppConstants.deviceReady = true;

                if (AppConstants.multiScanner) {
                    AppUtils.showToast(RDActivity.this, getString(R.string.toast_multi_scanner));
                    finishWithResultCode(720, false);
                    return -2;
                }

                if (TextUtils.isEmpty(AppUtils.connectedDeviceId)) {
                    deviceState = 1;
                    AppConstants.captureInProgress = false;
                } else {
                    if (TextUtils.equals(AppUtils.connectedDeviceId, AppUtils.expectedDeviceId)) {
                        if (TextUtils.equals(AppUtils.connectedMode, AppUtils.expectedMode)) {
                            deviceState = 0;
                        } else {
                            deviceState = 1;
                            AppConstants.captureInProgress = false;
                        }
                    } else {
                        deviceState = 1;
                        AppConstants.captureInProgress = false;
                    }
                }

                return deviceState;

            } else {
                deviceState = -1;
                return deviceState;
            }

        } else if (AppConstants.btEnabled && !AppConstants.deviceConnected) {
            // deviceReady is set here without any pairing check; the Bluetooth link itself is made
            // later by initBiometricDevice.
            AppConstants.deviceReady = true;
            AppConstants.deviceName = AppUtils.deviceNames.get(5);
            AppConstants.deviceCode = AppUtils.deviceCodes.get(5);
            AppUtils.deviceType = 5;
            AppUtils.connType = BiometricDeviceHandler.BluetoothInterface;
            deviceState = 2;
            return deviceState;

        } else if (AppConstants.btEnabled && AppConstants.deviceConnected) {
            boolean isUSBAttached = AppUtils.checkUsbDevice(usbManager, true);
            if (isUSBAttached) {
                AppConstants.deviceReady = true;

                if (AppConstants.multiScanner) {
                    AppUtils.showToast(RDActivity.this, getString(R.string.toast_multi_scanner));
                    finishWithResultCode(720, false);
                    return -2;
                }

                if (TextUtils.isEmpty(AppUtils.connectedDeviceId)) {
                    deviceState = 1;
                    AppConstants.captureInProgress = false;
                } else {
                    if (TextUtils.equals(AppUtils.connectedDeviceId, AppUtils.expectedDeviceId)) {
                        if (TextUtils.equals(AppUtils.connectedMode, AppUtils.expectedMode)) {
                            deviceState = 0;
                        } else {
                            deviceState = 1;
                            AppConstants.captureInProgress = false;
                        }
                    } else {
                        deviceState = 1;
                        AppConstants.captureInProgress = false;
                    }
                }

                return deviceState;

            } else {
                deviceState = -1;
                return deviceState;
            }
        }

        return deviceState;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Permissions are requested again on each resume if still needed. The receiver is registered
     * again because onStop unregisters it unless keepReceiverOnStop is set.
     */
    @Override
    public void onResume() {
        if (AppUtils.needsPermissionCheck()) {
            try {
                AppUtils.requestPermissions(this);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithResultCode(999, false);
            }
        }

        registerRdReceiver();

        super.onResume();
    }

    /**
     * Unless keepReceiverOnStop is set, unregisterRdReceiver also stops a running
     * RegistrationService, so its broadcasts are not received while stopped.
     */
    @Override
    public void onStop() {
        if (AppConstants.keepReceiverOnStop) {
            super.onStop();
            return;
        }
        unregisterRdReceiver();
        super.onStop();
    }

    /**
     * Left empty so the back key cannot close the activity; the request ends only through a result
     * path.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Request codes 0 and 1 retry the readiness check and continue to runAction; other codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0:
            case 1:
                registerRdReceiver();
                if (AppUtils.isReady(this, false)) {
                    runAction();
                }
                break;
        }
    }

    /**
     * Main dispatcher, run once readiness is confirmed. When the busy flag is already set, it
     * answers 710: as post-auth XML for POSTAUTH, otherwise as a result code. Otherwise it does
     * first-run setup, sets the busy flag, derives keyAlias, checks for a pending update, and then
     * branches on the action. Any uncaught exception ends with 999.
     */
    public final void runAction() {
        try {
            if (prefsHelper.preferences.getBoolean("USING_ANOTHER_APP", false)) {
                if (action.equals("in.gov.uidai.dallavan.POSTAUTH")) {
                    finishWithPostAuthError(710);
                } else {
                    finishWithResultCode(710, true);
                }
            } else {

                // First run only: a random UUID is stored and the bundled certificates are copied
                // to their fixed paths. P and PP copy all three certificates; S copies the stage
                // certificate to the production path. isfirstrun is then stored as false, so later
                // runs skip this.
                if (isFirstRun) {

                    String uid = UUID.randomUUID().toString();// get a random UUID
                    prefsHelper.editor.putString("UUID", uid);
                    prefsHelper.editor.commit();
                    String env = AppConstants.envType;
                    if (env.equalsIgnoreCase("P") || env.equalsIgnoreCase("PP")) {
                        File f_prod = new File(AppConstants.prodCertPath);
                        File preprodPath = new File(AppConstants.preProdCertPath);
                        File f_latest = new File(AppConstants.latestProdCertPath);

                        copyStreamToFile(AppUtils.openAssetStream(RDActivity.this, "uidai_auth_prod.cer"), f_prod);
                        copyStreamToFile(AppUtils.openAssetStream(getApplicationContext(), "uidai_auth_preprod.cer"), preprodPath);
                        copyStreamToFile(AppUtils.openAssetStream(getApplicationContext(), "uidai_auth_latest_prod.cer"), f_latest);
                    } else if (env.equalsIgnoreCase("S")) {
                        File sf_prod = new File(AppConstants.prodCertPath);
                        copyStreamToFile(AppUtils.openAssetStream(RDActivity.this, "uidai_auth_stage.cer"), sf_prod);
                    }

                    SharedPreferences sp = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("isfirstrun", false).commit();
                }
                // Set before any branch, so a second request arriving while this one is in
                // progress hits the 710 answer above.
                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", true);
                prefsHelper.editor.commit();
                // The key is stored under model + "_" + the registered serial (RegistrationService).
                String[] registration = devicePropertyFile.getSystemProperties();
                // When no registration data exists, keyAlias keeps its previous static value.
                if (registration != null) {
                    AppConstants.keyAlias = AppConstants.model + "_" + registration[0];
                }

                // When SOFTWARE_UPDATE equals rdVersion and the APK exists at getApkPath, the
                // request is not served. A running download answers 1000; otherwise status 18
                // shows the install dialog.
                if (!TextUtils.isEmpty(prefsHelper.preferences.getString("SOFTWARE_UPDATE", null)) && AppConstants.rdVersion.equals(prefsHelper.preferences.getString("SOFTWARE_UPDATE", null))) {
                    File f = new File(AppUtils.getApkPath());
                    if (f.exists()) {
                        if (AppUtils.isServiceRunning(RDActivity.this, "com.telvero.register.device.service.DownloadService")) {
                            AppUtils.showToast(this, "S/W downloading " + DownloadFile.downloadProgress + " %");
                            finishWithResultCode(1000, false);
                        } else {
                            handleStatusCode(18, null, null);
                        }
                        return;
                    }
                }

                // INFO path. It needs a network connection, or else it ends with 116. An empty
                // keystore certificate goes straight to startDeviceInfo. Otherwise the SHA-256 hex
                // of the certificate bytes must equal the stored keystore checksum, ignoring case.
                if (action.equals("in.gov.uidai.dallavan.fp.INFO") || action.equals("in.gov.uidai.dallavan.iris.INFO")) {
                    if (isNetworkAvailable()) {
                        KeyStoreManager keyStoreManager = new KeyStoreManager();
                        isPostAuth = false;
                        try {
                            keystoreCertificate = keyStoreManager.decryptValue(AppConstants.keyAlias, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrash.log(Log.getStackTraceString(e));
                            finishWithResultCode(999, false);
                            return;
                        }

                        if (TextUtils.isEmpty(keystoreCertificate)) {
                            startDeviceInfo();
                        } else {

                            lastChecksum = devicePropertyFile.getKeystoreChecksum();

                            String certificateChecksumHex = RdUtils.sha256Hex(keystoreCertificate.getBytes());
                            if (certificateChecksumHex.equalsIgnoreCase(lastChecksum)) {
                                startDeviceInfo();
                            } else {
                                // On a mismatch the same reset as the tampered helpers is done
                                // inline, but isCaptureAction stays false, so status 12 later
                                // leads to sendDeviceInfo.
                                AppUtils.showToast(RDActivity.this, "Keystore tampered");
                                lastChecksum = "";
                                if (!AppConstants.deviceConnected) {
                                    AppUtils.deviceType = 5;
                                    AppUtils.connType = BiometricDeviceHandler.BluetoothInterface;
                                    if (biometricHandler == null) {
                                        biometricHandler = new BiometricHandler(RDActivity.this, this, AppUtils.deviceType, AppUtils.connType, AppConstants.bluetoothMac);
                                    }
                                    prefsHelper = new RdPreferences(this);
                                    prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                                    prefsHelper.editor.commit();
                                    devicePropertyFile.clear();
                                    keyStoreManager.resetKeystore();
                                    Intent intent = new Intent(RDActivity.this, RegistrationService.class);
                                    startService(intent);
                                } else {
                                    boolean isUSBAttached = AppUtils.checkUsbDevice((UsbManager) getSystemService(Context.USB_SERVICE), false);
                                    if (isUSBAttached) {
                                        AppConstants.deviceReady = true;
                                        if (biometricHandler == null) {
                                            biometricHandler = new BiometricHandler(RDActivity.this, this, AppUtils.deviceType, AppUtils.connType, AppConstants.bluetoothMac);
                                        }
                                        prefsHelper = new RdPreferences(this);
                                        prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                                        prefsHelper.editor.commit();
                                        devicePropertyFile.clear();
                                        keyStoreManager.resetKeystore();
                                        Intent intent = new Intent(RDActivity.this, RegistrationService.class);
                                        startService(intent);
                                    } else {
                                        finishWithResultCode(720, false);
                                    }
                                }
                            }
                        }
                    } else {

                        AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.internet_connection_failed));
                        AppConstants.lastErrorMessage = getString(R.string.internet_connection_failed);
                        finishWithResultCode(116, false);
                    }
                } else {
                    // Capture path. It needs a network connection, then valid PID options: empty
                    // options give 100, and a nonzero validation code is returned as a PID error.
                    // A non-empty env in the options replaces AppConstants.envType before
                    // verifyChecksums picks its certificate, so the caller's environment decides
                    // the checksum used.
                    if (action.equals("in.gov.uidai.dallavan.fp.CAPTURE") || action.equals("in.gov.uidai.dallavan.iris.CAPTURE")) {
                        if (AppConstants.showFpProgress)
                            fpProgressLayout.setVisibility(View.VISIBLE);
                        if (isNetworkAvailable()) {
                            isCaptureAction = true;
                            isPostAuth = false;
                            if (pidOptionsValidator == null) {
                                pidOptionsValidator = new PidOptsValidation();
                            }

                            if (TextUtils.isEmpty(pidOptionsXml)) {
                                finishWithPidError(100);
                            } else {
                                int errorCode = pidOptionsValidator.validate(pidOptionsXml);

                                AppUtils.logMessage(getApplicationContext(), "mPidOptsValidation.getEnv() " + pidOptionsValidator.env);
                                if (errorCode != 0) {
                                    finishWithPidError(errorCode);
                                } else {
                                    if (!TextUtils.isEmpty(pidOptionsValidator.env)) {
                                        AppConstants.envType = pidOptionsValidator.env;
                                    }

                                    checksumValid = verifyChecksums();
                                    // verifyChecksums finishes the activity itself on an
                                    // exception; returning here keeps a second result from being
                                    // set.
                                    if (isFinishing()) return;

                                    KeyStoreManager keyStoreManager =
                                            new KeyStoreManager();
                                    try {
                                        RDActivity.keystoreCertificate = keyStoreManager.decryptValue(AppConstants.keyAlias, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrash.log(Log.getStackTraceString(e));

                                        finishWithResultCode(999, false);
                                        return;
                                    }

                                    // With no stored certificate the checksum comparison is
                                    // skipped; counters are zeroed so listPosh is filled from
                                    // index 0.
                                    if (TextUtils.isEmpty(RDActivity.keystoreCertificate)) {
                                        retryCount = 0;
                                        captureCount = 0;
                                        ArrayList<String> listPosh
                                                = pidOptionsValidator.listPosh;
                                        startCapture();
                                    } else {

                                        lastChecksum = devicePropertyFile.getKeystoreChecksum();

                                        String certificateChecksumHex = RdUtils.sha256Hex(keystoreCertificate.getBytes());
                                        if (certificateChecksumHex.equalsIgnoreCase(lastChecksum)) {
                                            retryCount = 0;
                                            captureCount = 0;
                                            ArrayList<String> listPosh = pidOptionsValidator.listPosh;

                                            startCapture();
                                        } else {

                                            // A checksum mismatch is routed by the stored USB
                                            // flag: Bluetooth reset when false, USB reset when
                                            // true.
                                            if (!AppConstants.deviceConnected) {

                                                onKeystoreTamperedReset(keyStoreManager);

                                            } else {
                                                onKeystoreTamperedWithUsb(keyStoreManager);

                                            }
                                        }
                                    }
                                }
                            }
                        } else {

                            AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.internet_connection_failed));
                            AppConstants.lastErrorMessage = getString(R.string.internet_connection_failed);
                            finishWithResultCode(116, false);
                        }
                    } else {
                        // Post-auth path. An empty POST_AUTH extra is answered in PID format with
                        // code 100, while a nonzero parse code is answered as post-auth XML.
                        if (action.equals("in.gov.uidai.dallavan.POSTAUTH")) {
                            isPostAuth = true;
                            if (postAuthValidator == null) {
                                postAuthValidator = new AuthResponseParser();
                            }
                            if (TextUtils.isEmpty(postAuthXml)) {
                                finishWithPidError(100);
                            } else {
                                int errorCode = postAuthValidator.parse(postAuthXml);
                                if (errorCode != 0) {
                                    finishWithPostAuthError(errorCode);
                                } else {
                                    dispatchDeviceCommand();
                                }
                            }
                        } else {
                            // Serial-number query. The device globals are set directly for
                            // Bluetooth, or through checkDeviceState, whose return value is not
                            // used here. The busy flag is cleared before initialising, and
                            // onDeviceInitialized returns the serial.
                            if (action.equals("in.gov.uidai.dallavan.fp.DEVICEINFO") || action.equals("in.gov.uidai.dallavan.iris.DEVICEINFO")) {
                                AppConstants.deviceConnected = prefsHelper.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", false);
                                AppConstants.btEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
                                if (AppConstants.btEnabled && !AppConstants.deviceConnected) {
                                    AppConstants.deviceReady = true;
                                    AppConstants.deviceName = AppUtils.deviceNames.get(5);
                                    AppConstants.deviceCode = AppUtils.deviceCodes.get(5);
                                    AppUtils.deviceType = 5;
                                    AppUtils.connType = BiometricDeviceHandler.BluetoothInterface;
                                } else {
                                    checkDeviceState();
                                }
                                prefsHelper = new RdPreferences(this);
                                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                                prefsHelper.editor.commit();
                                initBiometricDevice();
                            } else {
                                // Any other action ends with 405.
                                finishWithResultCode(405, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithResultCode(999, false);
        }
    }

    /**
     * True only when there is an active network that reports itself connected; no active network
     * counts as unavailable.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Maps status codes from the device handler, the receiver and internal callers to the next
     * step. Codes 5, 10 and 11 offer a retry dialog, 6 records one capture, and 12 resumes
     * whichever flow is active. Codes 2, 3, 14, 18 and 21 wait on dialogs. Most others finish with
     * a result code that often differs from the status code, for example 9 gives 116 and 26 gives
     * 112.
     */
    public final void handleStatusCode(final int responseCode, byte[] imageRaw, byte[] mosipTemplateInfo) {
        switch (responseCode) {
            case 1:
                finishWithResultCode(720, false);
                break;
            case 2:
                showPermissionDialog("Permission Denied", "Permissions are required for carrying out secure transactions. Please enable them to proceed further.", false);
                break;
            case 3:
                showPermissionDialog("Permission Denied", "Permissions are required for carrying out secure transactions. Please enable them to proceed further.", true);
                break;
            case 4:
                AppConstants.lastErrorMessage = "Device blocked";
                AppUtils.showToast(RDActivity.this, "Device blocked");
                finishWithResultCode(720, false);
                break;
            case 5:
                fpProgressLayout.setVisibility(View.GONE);
                AppUtils.showToast(RDActivity.this, getString(R.string.toast_iriscapture_failed));
                showRetryDialog(getString(R.string.toast_iriscapture_failed), 730, getString(R.string.retry));
                break;
            case 6:
                // check null
                fpProgressLayout.setVisibility(View.GONE);
                // A completion with neither an image nor a template is returned as PID error 999.
                if (imageRaw == null && mosipTemplateInfo == null) {
                    finishWithPidError(999);
                    return;
                }
                p.t(this, R.raw.beep1);
                try {
                    if (imageRaw != null) {
                        // A raw image yields its quality and status from bytes 26 and 27 as
                        // stored. Java bytes are signed, so values above 127 come out negative.
                        captureQualityPercent = imageRaw[26];
                        captureStatus = imageRaw[27];
                        captureStatusMap.put(captureCount, captureStatus);
                    } else {
                        // Quality grade 1 (best) .. 5 (worst) converted to a percentage
                        captureQualityPercent = mosipTemplateInfo[26];
                        // Worked example: template byte 26 equal to 3 gives 60. Any value outside
                        // 1 to 5, including a negative byte, gives 0.
                        switch (captureQualityPercent) {
                            case 1:
                                captureQualityPercent = 100;
                                break;
                            case 2:
                                captureQualityPercent = 80;
                                break;
                            case 3:
                                captureQualityPercent = 60;
                                break;
                            case 4:
                                captureQualityPercent = 40;
                                break;
                            case 5:
                                captureQualityPercent = 20;
                                break;
                            default:
                                captureQualityPercent = 0;
                                break;
                        }
                        // Template captures always record status 0.
                        captureStatus = 0;
                        captureStatusMap.put(captureCount, captureStatus);
                    }

                    qualityPercentMap.put(captureCount, captureQualityPercent);

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                    finishWithResultCode(999, false);
                    return;
                }
                if (imageRaw != null)
                    fingerImages.put(captureCount, imageRaw);
                if (mosipTemplateInfo != null)
                    fingerTemplates.put(captureCount, mosipTemplateInfo);
                // Entries are stored under the index before the increment. With two positions in
                // listPosh, the first capture is stored at 0 and startCapture runs again; the
                // second is stored at 1, the count reaches 2, and the PID block is built.
                captureCount++;
                retryCount = 0;
                ArrayList<String> listPosh = pidOptionsValidator.listPosh;
                if (listPosh.size() == captureCount) {
                    try {
                        isCaptureAction = false;
                        KeyStoreManager keyStoreManager =
                                new KeyStoreManager();
                        String serialNo = biometricHandler.getSerialNo();
                        String sysPropData[] = null;
                        if (devicePropertyFile != null) {
                            sysPropData = devicePropertyFile.getSystemProperties();
                        }
                        // Building the PID block needs a non-empty serial and at least two system
                        // property entries; otherwise it ends with 999.
                        if (TextUtils.isEmpty(serialNo) || sysPropData == null || sysPropData.length < 2) {
                            finishWithResultCode(999, false);
                        } else {
                            String deviceCertificate = keyStoreManager.decryptValue(AppConstants.keyAlias, false);
                            String obtVal = sysPropData[1];
                            captureTask = new PidBuilder(this);

                            captureTask.keyAlias = AppConstants.keyAlias;
                            captureTask.model = obtVal;
                            captureTask.imageMap = fingerImages;
                            captureTask.templateMap = fingerTemplates;
                            captureTask.statusMap = captureStatusMap;
                            captureTask.serialNo = serialNo;
                            captureTask.qualityMap = qualityPercentMap;
                            captureTask.pidOptions = pidOptionsValidator;
                            captureTask.deviceCertificate = deviceCertificate;
                            captureTask.deviceCode = AppConstants.deviceCode;
                            boolean valid = false;
                            // An exception while reading the environment from the options leaves
                            // valid false, which ends with 999.
                            try {
                                valid = captureTask.validator.isValidEnvironment(pidOptionsValidator.pidOptions.getOpts().getEnv());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!valid) {
                                finishWithResultCode(999, false);
                            } else {
                                // start returns true when pidData is ready to send; false ends
                                // with 999.
                                boolean captureSuccess = captureTask.start();

                                if (captureSuccess) {
                                    sendPidData(captureTask.pidData);
                                } else
                                    finishWithResultCode(999, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrash.log(Log.getStackTraceString(e));
                        finishWithResultCode(999, false);
                    }
                } else {
                    startCapture();
                }
                break;
            case 7:
                AppConstants.lastErrorMessage = "Could not connect to management server.(Internal server error)\nTry again";
                AppUtils.showToast(RDActivity.this, "Could not connect to management server.(Internal server error)\nTry again");
                finishWithResultCode(117, false);
                break;
            case 8:
                finishWithResultCode(720, false);
                break;
            case 9:
                AppConstants.lastErrorMessage = getString(R.string.internet_connection_failed);
                AppUtils.showToast(RDActivity.this, getString(R.string.internet_connection_failed));
                finishWithResultCode(116, false);
                break;
            case 10:
                fpProgressLayout.setVisibility(View.GONE);
                showRetryDialog(getString(R.string.toast_iriscapture_timeout), 700, getString(R.string.retry));
                break;
            case 11: {
                fpProgressLayout.setVisibility(View.GONE);
                // retryCount is incremented before the check. The first two poor results in a row
                // show the retry dialog, and the third returns PID error 730. Outside a capture
                // flow the counter still rises but nothing else happens.
                int retries = ++retryCount;
                if (isCaptureAction) {
                    if (retries != 3) {
                        showRetryDialog(getString(R.string.toast_poor_iris), 700, getString(R.string.retry));
                    } else {
                        finishWithPidError(730);
                    }
                }
                break;
            }
            // Registration is reported ready: the status is recorded, the service started in
            // onDeviceInitialized is stopped, and the flow resumes. Capture takes priority over
            // post-auth, and device info is the fallback.
            case 12:
                prefsHelper.editor.putString("RD_STATUS_FLAG", "RD Service Ready");
                prefsHelper.editor.commit();
                if (serviceIntent != null) {
                    stopService(serviceIntent);
                }
                if (isCaptureAction) {
                    startCapture();
                } else if (isPostAuth) {
                    dispatchDeviceCommand();
                } else {
                    sendDeviceInfo();
                }
                break;
            case 13:
                AppConstants.lastErrorMessage = "Device is not registered with iDMS";
                AppUtils.showToast(RDActivity.this, "Device is not registered with iDMS");
                finishWithResultCode(118, false);
                break;
            case 14:
                // Shows the message from the last broadcast. Exit returns status 14 itself, as a
                // PID error or a result code, and sets lastErrorMessage after the finish call.
                errorDialogBuilder = AppUtils.buildAlertDialog(RDActivity.this, getString(R.string.dialog_title_failed), errorMessage, false);
                errorDialogBuilder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCaptureAction) {
                            finishWithPidError(responseCode);
                            AppConstants.lastErrorMessage = getString(R.string.internet_connection_failed);
                        } else {
                            finishWithResultCode(responseCode, false);
                            AppConstants.lastErrorMessage = getString(R.string.internet_connection_failed);
                        }
                    }
                });
                errorDialogBuilder.show();
                break;
            case 15:
                AppConstants.lastErrorMessage = "Key rotation failed";
                AppUtils.showToast(RDActivity.this, "Key rotation failed");
                finishWithResultCode(15, false);
                break;
            case 16:
                AppConstants.lastErrorMessage = "UIDAI Certificate update failed";
                AppUtils.showToast(RDActivity.this, "UIDAI Certificate update failed");
                finishWithResultCode(16, false);
                break;
            case 18:
                // Open hands the APK file to the package installer in a new task and finishes with
                // 720; the dialog has no negative button.
                apkDialogBuilder = AppUtils.buildAlertDialog(RDActivity.this, "APP Downloaded", "Application latest APK available in download folder. Please install the latest RD service application to continue.", false);
                apkDialogBuilder.setPositiveButton(getString(R.string.open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apkDialogBuilder = null;
                        Intent intentApk = new Intent(Intent.ACTION_VIEW);
                        File file = new File(AppUtils.getApkPath());
                        intentApk.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentApk);
                        finishWithResultCode(720, false);
                    }
                });
                apkDialogBuilder.setNegativeButton(null, null);
                apkDialogBuilder.show();
                break;
            case 19:
                AppConstants.lastErrorMessage = "Software update failed";
                AppUtils.showToast(RDActivity.this, "Software update failed");
                finishWithResultCode(19, false);
                break;
            case 21:
                // Download stores this activity in DownloadFile.callbackActivity and starts
                // DownloadService with the update URL and the capture flag. The dialog is kept in
                // currentDialog, so both listeners can dismiss it and the default case can tell it
                // is still showing.
                DialogInterface.OnClickListener yesDownload = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentDialog.dismiss();
                        String apkUrl = AppConstants.softwareUpdateUrl;
                        AppUtils.getApkPath();
                        DownloadFile.callbackActivity = RDActivity.this;

                        Intent intent = new Intent(RDActivity.this, DownloadService.class);
                        intent.putExtra("url", apkUrl);
                        intent.putExtra("isCaptureAction", isCaptureAction);
                        startService(intent);
                    }
                };

                DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentDialog.dismiss();
                        // Declining the download returns -2, as a PID error during capture or a
                        // result code otherwise.
                        if (isCaptureAction) {
                            finishWithPidError(-2);
                        } else {
                            finishWithResultCode(-2, false);
                        }
                    }
                };

                String messsegData = "Application download available.\nDo you want to download";
                String okTitle = "Download";
                alertDialogBuilder = AppUtils.buildAlertDialog(RDActivity.this, okTitle, messsegData, false);

                alertDialogBuilder.setPositiveButton(getString(R.string.download), yesDownload);
                alertDialogBuilder.setNegativeButton(getString(R.string.exit), exitListener);
                alertDialogBuilder.setNeutralButton(null, null);
                currentDialog = alertDialogBuilder.create();
                currentDialog.show();
                break;
            case 22:
                if (isCaptureAction) {
                    finishWithPidError(1000);
                } else {
                    finishWithResultCode(1000, false);
                }
                break;
            case 23:
                AppUtils.showToast(this, this.errorMessage);
                finishWithResultCode(720, false);
                break;
            case 24:
                AppUtils.showToast(this, getString(R.string.licence_failed));
                finishWithResultCode(111, false);
                break;
            case 26:
                AppUtils.showToast(this, getString(R.string.bluetooth_not_paired));
                finishWithResultCode(112, false);
                break;
            case 27:
                AppUtils.showToast(this, getString(R.string.bluetooth_connection_failed));
                finishWithResultCode(113, false);
                break;
            case 28:
                AppUtils.showToast(this, getString(R.string.bluetooth_internal_error));
                finishWithResultCode(114, false);
                break;
            case 29:
                AppUtils.showToast(this, getString(R.string.bluetooth_crc_error));
                finishWithResultCode(115, false);
                break;
            case 30:
                AppUtils.showToast(this, getString(R.string.bluetooth_rd_not_ready_error));
                // This status is answered in post-auth format whatever the action was.
                finishWithPostAuthError(720);
                break;
            case 31:
                AppUtils.showToast(this, getString(R.string.bluetooth_read_time_out));
                finishWithResultCode(119, false);
                break;
            case 32:
                AppUtils.showToast(this, getString(R.string.fake_finger));
                finishWithResultCode(32, false);
                break;
            case 33:
                AppUtils.showToast(this, getString(R.string.power_on_error));
                finishWithResultCode(720, false);
                break;
            default:
                // -3 and -2 are passed through unchanged. Any other unknown code only releases the
                // device while the APK or download dialog is up, so that dialog keeps the activity
                // open; otherwise it ends with 720.
                if (responseCode == -3 || responseCode == -2) {
                    if (isCaptureAction) {
                        finishWithPidError(responseCode);
                    } else {
                        finishWithResultCode(responseCode, false);
                    }
                } else if (apkDialogBuilder != null || (currentDialog != null && currentDialog.isShowing())) {
                    releaseBiometricDevice();
                } else {
                    finishWithResultCode(720, false);
                }
                break;
        }
    }

    /**
     * OK opens this app's details in system settings with request code 0, so onActivityResult case
     * 0 checks readiness again. Below API 23 the intent also carries the new-task and
     * exclude-from-recents flags. With isFinish the dialog also gets Exit, which finishes with
     * 999; otherwise OK is the only button.
     */
    public final void showPermissionDialog(String title, String message, final boolean isFinish) {
        alertDialogBuilder = AppUtils.buildAlertDialog(RDActivity.this, title, message, false);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT < 23) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 0);
                }
            }
        });
        if (isFinish) {
            alertDialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithError(RDActivity.this, 999, false);
                }
            });
        } else {
            alertDialogBuilder.setNegativeButton(null, null);
        }

        alertDialogBuilder.show();
    }

    /**
     * Registers the receiver for the rd_service action only when not already registered; a failure
     * ends with 999.
     */
    public final void registerRdReceiver() {
        try {
            if (!receiverRegistered) {
                LocalBroadcastManager.getInstance(this).registerReceiver(dallaVanReceiver, new IntentFilter("rd_service"));
                receiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithResultCode(999, false);
        }
    }

    /**
     * General error path. RD_SERVICE_INFO carries AppUtils.getErrorMessage(errorCode) wrapped by
     * the RD info builder. DEVICE_INFO, an all-empty DeviceInfo serialized without line breaks, is
     * added only outside a capture flow. The result is RESULT_OK even for errors, so the caller
     * reads the code from the XML.
     */
    public final void finishWithResultCode(int errorCode, boolean ignorePrefsHelper) {
        try {
            if (!ignorePrefsHelper) {
                prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
                prefsHelper.editor.commit();
            }

            Intent returnIntent = new Intent();
            DeviceInfo deviceInfo = AppUtils.buildDeviceInfo("", "", "", "", "", "", "");

            Persister serializer = new Persister();
            StringWriter stringWriter = new StringWriter();
            serializer.write(deviceInfo, stringWriter);
            String rdServicesInfo = stringWriter.toString();
            rdServicesInfo = rdServicesInfo.replaceAll("\n|\r", "");

            returnIntent.putExtra("RD_SERVICE_INFO", AppUtils.buildDallaVanInfo(AppUtils.getErrorMessage(errorCode)));
            if (!isCaptureAction) {
                returnIntent.putExtra("DEVICE_INFO", rdServicesInfo);
            }

            setResult(RESULT_OK, returnIntent);
            unregisterRdReceiver();

            // The busy flag is cleared here whatever ignorePrefsHelper was; that parameter only
            // skips the first write above.
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
            finish();
        } catch (Exception e) {
            // On any failure it still unregisters, releases the device, clears the busy flag and
            // finishes, though the result intent may not have been set.
            e.printStackTrace();
            unregisterRdReceiver();
            releaseBiometricDevice();
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
            finish();
        }
    }

    /**
     * The busy flag is cleared before the result is set, and the device is released before
     * finishing. If anything throws, a toast shows the exception message and the activity still
     * finishes.
     */
    public final void sendPidData(String pidData) {
        try {
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();
            int pidDataSize = pidData.length();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("PID_DATA", pidData);
            setResult(RESULT_OK, returnIntent);
            releaseBiometricDevice();
            finish();
        } catch (Exception e) {
            AppUtils.showToast(getApplicationContext(), "Sending PID data in intent failed :" + e.getMessage());
            finish();
        }
    }

    /**
     * Error answer for capture requests: a PidData whose Resp carries the code and its message,
     * returned as PID_DATA. A serialization failure falls back to finishWithResultCode(999).
     */
    public final void finishWithPidError(int errorCode) {
        try {
            PidData pidData = new PidData();
            Resp resp = new Resp();
            resp.setErrCode(String.valueOf(errorCode));
            resp.setErrInfo(AppUtils.getErrorMessage(errorCode));
            pidData.setResp(resp);
            Persister serializer = new Persister();
            StringWriter stringWriter = new StringWriter();
            serializer.write(pidData, stringWriter);
            String captureResult = stringWriter.toString();
            prefsHelper.editor.putBoolean("USING_ANOTHER_APP", false);
            prefsHelper.editor.commit();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("PID_DATA", captureResult);

            setResult(RESULT_OK, returnIntent);
            unregisterRdReceiver();

            releaseBiometricDevice();
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            finishWithResultCode(999, false);
        }
    }

    /**
     * Error answer for post-auth requests. The device part is fixed as "0"/FAILED, and the rd part
     * carries the code, its message and NOTReady. The busy flag is not written here, so onDestroy
     * is what clears it.
     */
    public final void finishWithPostAuthError(int errorCode) {
        try {
            PostAuthResp errorResponse = new PostAuthResp();

            DeviceResponse
                    deviceResponse = new DeviceResponse();
            deviceResponse.devErrorCode = "0";
            deviceResponse.description = "FAILED";
            deviceResponse.responseValue = "";

            RdResponse rd = new RdResponse();
            rd.errorCode = String.valueOf(errorCode);
            rd.description = AppUtils.getErrorMessage(errorCode);
            rd.status = "NOTReady";
            errorResponse.device = deviceResponse;
            errorResponse.rd = rd;
            Persister serializer = new Persister();

            StringWriter writer = new StringWriter();
            serializer.write(errorResponse, writer);
            String postAuthResult = writer.toString();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("POST_AUTH_DATA", postAuthResult);

            setResult(RESULT_OK, returnIntent);
            unregisterRdReceiver();
            releaseBiometricDevice();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResultCode(999, false);
        }
    }
}
