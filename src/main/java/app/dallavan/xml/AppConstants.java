package app.dallavan.xml;

import android.os.Environment;

/**
 * Process-wide settings, identity values, file paths and state flags shared by the activities,
 * the receivers and RegistrationService.
 */
public class AppConstants {

    // Management server (iDMS). The default is the address the launcher console names; the
    // system property "rd.baseUrl" points it elsewhere, e.g. at a loopback stand-in server.
    public static String baseUrl = System.getProperty("rd.baseUrl", "http://203.0.113.10:8080/iDMS/");
    public static String registerPath = "device/register";
    public static String keyRotationPath = "device/keyRotation";
    public static String certVerifyPath = "cert/verify";
    public static String certUpdatePath = "cert/update";
    // "/p" (prod) or "/pp" (pre-prod) is appended by the caller
    public static String certDetailsPath = "cert/details";
    public static String softwareUpdatePath = "software/update";

    // Files; built from the external storage folder like app.capture.CaptureConfig, so they are
    // valid before any init call.
    public static String dirPath = Environment.getExternalStorageDirectory() + "/TelveroRD/";
    /**
     * These paths are built once when the class loads; changing dirPath later does not move them.
     */
    public static String devicePropertiesPath = dirPath + "device.properties";
    public static String prodCertPath = dirPath + "uidai_auth_prod.cer";
    public static String preProdCertPath = dirPath + "uidai_auth_preprod.cer";
    public static String latestProdCertPath = dirPath + "uidai_auth_latest_prod.cer";
    public static String prodChecksumPath = dirPath + "uidai_prod_checksum.properties";
    public static String preProdChecksumPath = dirPath + "uidai_preprod_checksum.properties";

    // Identity
    public static String rdsId = "TELVERO.AND.001";
    public static String rdVersion = "1.0.0";
    public static String dpId = "TELVERO.TELVERO";
    public static String model = "IRIS.IRISHIELD";
    public static String make = "IRITECH";
    public static String clientId = "TELVERO_RD";
    public static String clientVersion = "1.0";
    public static String hostType = "ANDROID";
    /**
     * deviceCode and deviceName stay "" until AppUtils.checkUsbDevice finds a supported scanner.
     */
    public static String deviceCode = "";
    public static String deviceName = "";
    public static String deviceSerial = "";
    // model + "_" + serial: set by RegistrationService, and by RDActivity from the registered serial
    public static String keyAlias = "";
    // The maker's signing value is not known here, so the app signature check never passes.
    public static String signatureKey = "";

    // Switches
    public static String envType = "P";
    public static boolean checkDeviceModel = false;
    public static String expectedModel = "";
    public static String expectedMake = "";
    public static String expectedProduct = "";
    public static boolean blockNonVisionTek = false;
    // 1 runs the SafetyNet attestation before registering
    public static int safetyNetCheck = 0;
    public static boolean keepReceiverOnStop = false;
    public static boolean showFpProgress = false;
    /**
     * While true, AppUtils.logMessage also shows every message as a toast.
     */
    public static boolean debugMode = true;
    public static boolean multiScanner = false;

    // State
    public static boolean deviceConnected = false;
    public static boolean deviceReady = false;
    public static boolean btEnabled = false;
    public static boolean captureInProgress = false;
    /**
     * While set, PidBuilder encrypts production PIDs with latestProdCertPath instead of
     * prodCertPath.
     */
    public static boolean checksumMismatch = false;
    public static boolean registrationValid = false;
    public static boolean appReady = false;
    public static boolean dallaVanReady = false;
    public static boolean fingerReady = false;
    public static boolean deviceAttached = false;
    public static boolean usbConnected = false;

    // Post-auth requests (AuthResponseParser) for the Bluetooth printer/MCU
    public static boolean isPrintPending = false;
    public static boolean isBatteryPending = false;
    public static boolean isFirmwarePending = false;
    /**
     * Null until a print request fills it.
     */
    public static byte[] printData;
    public static boolean mcuRequested = false;
    public static String bluetoothMac = "";

    public static String pendingMessage = "";
    public static String pendingDetail = "";
    public static String lastErrorMessage = "";
    public static String deviceStatus = "Device Not Connected";

    // Server replies
    public static String certChecksum = "";
    public static String certPath = "";
    public static String softwareUpdateUrl = "";
    public static String softwareUpdateChecksum = "";
    public static String softwareUpdateChkSum = "";

    // Launcher console toggles
    public static boolean keyRotationEnabled = false;
    public static boolean usageEnabled = false;
    public static int registrationMode = 0;
    public static String statusAction = "RD Status";
}
