/*
 * Static helpers and the mutable static state that the activities and services share.
 * checkUsbDevice records the attached scanner as the expected device, and setDeviceState copies or
 * clears it as the connected device while mirroring that in a preference. isConnectionActive then
 * reads the result. Permission checks, status codes and error texts reach listeners as the local
 * "rd_service" broadcast with statusCode and errorMessage extras. initConfig should run first so
 * appContext is set for showStatus and the storage folder exists.
 */
package app.dallavan.xml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.register.device.model.DeviceInfo;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import usb.control.SupportedDevices;

/**
 * Shared helpers: device detection and state, permissions, dialogs and toasts, RD error texts and
 * the "rd_service" status broadcast.
 */
public class AppUtils {

    public static final String TAG = "AppUtils";

    // Biometric device type (3 the USB iris scanner, 5 the Bluetooth printer/MCU) and its
    // interface (1 USB, 2 Bluetooth)
    public static int deviceType = 3;
    /**
     * Starts as the USB iris scanner; checkUsbDevice sets the same pair again whenever it finds a
     * scanner.
     */
    public static int connType = BiometricDeviceHandler.USBInterface;

    // Names of the supported USB products, filled by loadDevices
    public static ArrayList<String> deviceList = new ArrayList<>();
    // Name and model code per device type
    public static HashMap<Integer, String> deviceNames = new HashMap<>();
    public static HashMap<Integer, String> deviceCodes = new HashMap<>();

    // The device found attached (expected) and the device the service works with (connected)
    public static String connectedDeviceId = "";
    public static String expectedDeviceId = "";
    public static String connectedMode = "";
    public static String expectedMode = "";

    /**
     * Application context kept by initConfig so showStatus can toast without a caller context; it
     * stays null until initConfig runs.
     */
    public static Context appContext;

    /**
     * Only the application context is kept, so no activity is held. mkdirs does nothing when the
     * folder already exists.
     */
    public static void initConfig(boolean debug, Context context) {
        appContext = context.getApplicationContext();
        new File(AppConstants.dirPath).mkdirs();
        if (debug) {
            Log.d(TAG, "Server " + AppConstants.baseUrl + ", files in " + AppConstants.dirPath);
        }
    }

    /**
     * Clearing first lets repeated calls rebuild the lists without duplicates. productNames needs
     * at least as many entries as productIds.
     */
    public static void loadDevices(Context context, boolean debug) {
        deviceList.clear();
        deviceNames.clear();
        deviceCodes.clear();
        for (int i = 0; i < SupportedDevices.productIds.length; i++) {
            deviceList.add(SupportedDevices.productNames[i]);
        }
        deviceNames.put(3, "IriShield");
        deviceCodes.put(3, "IRISHIELD");
        deviceNames.put(5, "Bluetooth MCU");
        deviceCodes.put(5, "BT-MCU");
        if (debug) {
            Log.d(TAG, "Supported devices : " + deviceList);
        }
    }

    /**
     * Looks for a supported USB scanner. When one is found the device type, interface, name and
     * code are set, multiScanner tells whether more than one is attached, and with
     * updateExpected the device becomes the expected one.
     */
    public static boolean checkUsbDevice(UsbManager usbManager, boolean updateExpected) {
        // With no manager, multiScanner keeps its previous value and nothing else changes.
        if (usbManager == null) {
            return false;
        }
        UsbDevice found = null;
        int count = 0;
        // The first supported device in the map's iteration order is used, while every supported
        // device is counted. For example, two attached scanners set multiScanner to true and pick
        // whichever comes first.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (SupportedDevices.isSupported(device.getVendorId(), device.getProductId())) {
                if (found == null) {
                    found = device;
                }
                count++;
            }
        }
        // Set before the found check, so it is reset to false when no scanner is attached.
        AppConstants.multiScanner = count > 1;
        if (found == null) {
            return false;
        }
        deviceType = 3;
        connType = BiometricDeviceHandler.USBInterface;
        AppConstants.deviceName = SupportedDevices.productNameOf(found.getProductId());
        // The code is the display name with spaces turned into hyphens, so a name "A B" becomes
        // "A-B".
        AppConstants.deviceCode = AppConstants.deviceName.replace(" ", "-");
        // Only the expected device changes here. The connected device follows it later, when
        // setDeviceState is called with a state of 0 or more.
        if (updateExpected) {
            expectedDeviceId = found.getDeviceName();
            expectedMode = "USB";
        }
        return true;
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated, and on Android 8 and later it returns only the
        // caller's own services, so only this app's services can be matched by class name.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runtime permissions exist from API 23; below that, install-time grants are enough.
     */
    public static boolean needsPermissionCheck() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Only permissions not yet granted are requested, with request code 0. The answer arrives in
     * the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PermissionHelper.permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
        }
    }

    /**
     * True when every permission in PermissionHelper.deniedPermissions is granted. Otherwise,
     * unless this is the first check, status 2 (ask again) or 3 (denied for good) is broadcast.
     */
    public static boolean isReady(Activity activity, boolean first) {
        // A null list means no permission was recorded as denied.
        if (PermissionHelper.deniedPermissions == null) {
            return true;
        }
        for (String permission : PermissionHelper.deniedPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!first) {
                    // The rationale call is true after a plain denial and false after "don't ask
                    // again", so 2 means ask again and 3 means send the user to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        sendStatus(2, activity);
                    } else {
                        sendStatus(3, activity);
                    }
                }
                // Stops at the first missing permission, so at most one status is broadcast per
                // call.
                return false;
            }
        }
        return true;
    }

    /**
     * The builder is returned unshown so the caller can add its own buttons.
     */
    public static AlertDialog.Builder buildAlertDialog(Context context, String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        return builder;
    }

    public static void showToast(final Context context, final String message) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
        // Toasts must be made on the main thread, so calls from other threads are posted to a
        // main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }

    /**
     * Logs the message; in debug mode it is also shown as a toast.
     */
    public static void logMessage(Context context, String message) {
        Log.d(TAG, message);
        // Without a context, or outside debug mode, the message only goes to the log.
        if (AppConstants.debugMode && context != null) {
            showToast(context, message);
        }
    }

    /**
     * RD error text for the codes the service finishes with; "" for an unknown code.
     */
    public static String getErrorMessage(int errorCode) {
        // Negative codes are cancellations and 1000 is an in-progress state rather than an error.
        // The empty default lets callers test for an unknown code with isEmpty.
        switch (errorCode) {
            case 0:
                return "Success";
            case -2:
                return "Software update cancelled";
            case -3:
                return "Operation cancelled";
            case 14:
                return "SafetyNet attestation failed";
            case 15:
                return "Key rotation failed";
            case 16:
                return "UIDAI Certificate update failed";
            case 19:
                return "Software update failed";
            case 32:
                return "Fake finger detected";
            case 100:
                return "Invalid PidOptions input";
            case 101:
                return "Invalid PostAuth input";
            case 111:
                return "Licence verification failed";
            case 112:
                return "Bluetooth device not paired";
            case 113:
                return "Bluetooth connection failed";
            case 114:
                return "Bluetooth internal error";
            case 115:
                return "Bluetooth CRC error";
            case 116:
                return "Internet connection failed";
            case 117:
                return "Could not connect to management server";
            case 118:
                return "Device is not registered with iDMS";
            case 119:
                return "Bluetooth read timed out";
            case 130:
                return "Invalid iType value";
            case 140:
                return "Invalid iCount value";
            case 150:
                return "Invalid pidVer value";
            case 160:
                return "Invalid timeout value";
            case 190:
                return "Invalid format value";
            case 240:
                return "UIDAI certificate checksum verification failed";
            case 405:
                return "Invalid action";
            case 700:
                return "Capture timed out";
            case 710:
                return "Being used by another application";
            case 720:
                return "Device not ready";
            case 730:
                return "Capture failed";
            case 999:
                return "Internal error";
            case 1000:
                return "Software update is downloading";
            default:
                return "";
        }
    }

    /**
     * Arguments go in the order dc, rdsId, mc, mi, dpId, rdsVer, srno; PidBuilder passes its model
     * as dc and its deviceCode as mi. The serial travels only as the single "srno" additional-info
     * param.
     */
    public static DeviceInfo buildDeviceInfo(String dc, String rdsId, String mc, String mi, String dpId, String rdsVer, String srno) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDc(dc);
        deviceInfo.setRdsId(rdsId);
        deviceInfo.setMc(mc);
        deviceInfo.setMi(mi);
        deviceInfo.setDpId(dpId);
        deviceInfo.setRdsVer(rdsVer);
        ArrayList<Param> additionalInfo = new ArrayList<>();
        Param serial = new Param();
        serial.name = "srno";
        serial.value = srno;
        additionalInfo.add(serial);
        deviceInfo.setAdditionalInfo(additionalInfo);
        return deviceInfo;
    }

    /**
     * RD_SERVICE_INFO: the service status with the interfaces it serves.
     */
    public static String buildDallaVanInfo(String status) {
        // The status is HTML-encoded so a quote cannot break the attribute, and null becomes an
        // empty status; rdsId is inserted as it is.
        return "<RDService status=\"" + TextUtils.htmlEncode(status == null ? "" : status) + "\" info=\"" + AppConstants.rdsId + "\">"
                + "<Interface id=\"CAPTURE\" path=\"in.gov.uidai.dallavan.iris.CAPTURE\"/>"
                + "<Interface id=\"DEVICEINFO\" path=\"in.gov.uidai.dallavan.iris.INFO\"/>"
                + "</RDService>";
    }

    /**
     * Returns null when the asset cannot be opened, so callers must check before reading.
     */
    public static InputStream openAssetStream(Context context, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Where a downloaded software update is kept; the folder is created if needed.
     */
    public static String getApkPath() {
        // The folder is created if needed, and the path is always the same fixed file name in it.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Download/");
        folder.mkdirs();
        return new File(folder, "TelveroRDService.apk").getAbsolutePath();
    }

    /**
     * True only after setDeviceState has copied a non-empty expected device id.
     */
    public static boolean isConnectionActive() {
        return !TextUtils.isEmpty(connectedDeviceId);
    }

    /**
     * Clears the connection and the capture flag together, so a new capture is not seen as already
     * in progress.
     */
    public static void releaseDevice(Context context) {
        setDeviceState(-1, context);
        AppConstants.captureInProgress = false;
    }

    /**
     * A state of 0 or more makes the expected device the connected one; -1 marks it disconnected.
     */
    public static void setDeviceState(int state, Context context) {
        // A negative state clears both fields. The stored flag is true exactly when state >= 0,
        // and commit() writes it synchronously.
        if (state < 0) {
            connectedDeviceId = "";
            connectedMode = "";
        } else {
            // If checkUsbDevice never ran with updateExpected, the expected id is "", so a state
            // of 0 still leaves isConnectionActive false.
            connectedDeviceId = expectedDeviceId;
            connectedMode = expectedMode;
        }
        RdPreferences preferences = new RdPreferences(context);
        preferences.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", state >= 0);
        preferences.editor.commit();
    }

    public static void showStatus(String label) {
        // For example, label "Init" with the default status gives "Init : Device Not Connected",
        // which is logged and, once initConfig has run, shown as a toast.
        String status = label + " : " + AppConstants.deviceStatus;
        Log.i(TAG, status);
        if (appContext != null) {
            showToast(appContext, status);
        }
    }

    public static void sendStatus(int statusCode, Context context) {
        sendStatusMessage(statusCode, null, context);
    }

    /**
     * sendStatus passes a null message, so receivers must allow a missing errorMessage extra.
     */
    public static void sendStatusMessage(int statusCode, String message, Context context) {
        Intent intent = new Intent("rd_service");
        intent.putExtra("statusCode", statusCode);
        intent.putExtra("errorMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The phone's device id, or the Android id when it cannot be read.
     */
    public static String getHostId(Context context) {
        String hostId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs the phone-state permission and throws on newer Android versions;
            // the exception is caught so the Android id fallback still runs.
            hostId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(hostId)) {
            hostId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return hostId;
    }

    /**
     * Registration stays valid for 30 days from now (epoch milliseconds).
     */
    public static long getRegistrationExpiry() {
        // 30 days is 2,592,000,000 ms, which is more than the int maximum of 2,147,483,647. The
        // 30L makes the whole product long arithmetic, so it does not overflow.
        return System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
    }

    public static String getTimestamp() {
        // Local time with no zone or fraction, always 19 characters. PidBuilder takes its IV and
        // AAD from the end of this string.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean deleteFile(File file) {
        // False for null, for a file that does not exist, or for a failed delete; the checks
        // short-circuit in that order.
        return file != null && file.exists() && file.delete();
    }
}
