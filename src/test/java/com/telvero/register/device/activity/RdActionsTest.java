/*
 * Exercises RDActivity's INFO, DEVICEINFO and CAPTURE actions, plus the console MainActivity,
 * against ScannerStandIn and a per-test ManagementServer. Results come back as extras. PID_DATA is
 * decrypted in open(): an RSA private key read from the stubs folder unwraps the session key, and
 * AES-GCM then opens the data and Hmac. Several tests run scenarios in sequence, and a later step
 * relies on state the earlier one left, such as the registration made by a prior capture.
 */
package com.telvero.register.device.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.dallavan.client.core.keystore.KeyStoreManager;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.broadcast.UsbReceiver;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.PidData;
import com.telvero.register.device.service.RegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.PermissionHelper;
import app.dallavan.xml.RdPreferences;
import standin.idms.ManagementServer;
import standin.scanner.ScannerStandIn;

/** RDActivity's INFO, DEVICEINFO and CAPTURE, and the console, against the scanner and management-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RdActionsTest {
    /**
     * Prefix for the RDActivity actions; a test appends INFO, DEVICEINFO, CAPTURE or an unknown
     * name.
     */
    static final String IRIS = "in.gov.uidai.dallavan.iris.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh server, and tearDown stops it.
     */
    ManagementServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be up and baseUrl set before anything can register.
        server = ManagementServer.start();
        AppConstants.baseUrl = server.baseUrl;
        new KeyStoreManager().resetKeystore();
        // Removes every stored properties, certificate and checksum file, so each test starts
        // unregistered.
        for (String path : new String[]{AppConstants.devicePropertiesPath, AppConstants.prodCertPath, AppConstants.preProdCertPath, AppConstants.latestProdCertPath, AppConstants.prodChecksumPath}) {
            new File(path).delete();
        }
        ScannerStandIn.attach(app);
        shadowOf(app).grantPermissions(PermissionHelper.permissions);
        // Simulates a USB attach broadcast. The services it starts are cleared afterwards so that
        // run() does not pick them up as the activity's own.
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Creates RDActivity for the intent (its signature check fails here) and runs the action behind it. */
    static ActivityController<RDActivity> start(Intent intent) {
        // Only create() is called, with no resume; runAction performs the intent's action
        // directly.
        ActivityController<RDActivity> controller = Robolectric.buildActivity(RDActivity.class, intent).create();
        controller.get().runAction();
        return controller;
    }

    /** Runs the main looper, and a RegistrationService the activity starts, until the activity finishes or waits on a dialog. */
    static void run(RDActivity activity) throws InterruptedException {
        // Runs up to 1500 rounds and stops once the activity finishes or shows a dialog. The i ==
        // 0 clause forces one round even if a dialog from an earlier attempt is still set, so a
        // retry gets a turn.
        for (int i = 0; i < 1500 && !activity.isFinishing() && (activity.errorDialogBuilder == null && activity.currentDialog == null || i == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            // Only RegistrationService starts are run here; any other started service is taken off
            // the queue and ignored.
            if (service != null && service.getComponent().getClassName().equals(RegistrationService.class.getName()))
                Robolectric.buildService(RegistrationService.class, service).create().startCommand(0, 1);
            Thread.sleep(10);
        }
    }

    /**
     * Asserts that the activity finished, so a dialog still open after run() fails here.
     */
    static Intent await(ActivityController<RDActivity> controller) throws InterruptedException {
        run(controller.get());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        return shadowOf(controller.get()).getResultIntent();
    }

    /**
     * Builds a full Opts element with an empty wadh. A test can insert more attributes by
     * replacing " wadh", as the posh case does.
     */
    static String opts(String env, int iCount, int timeout) {
        return "<PidOptions ver=\"1.0\"><Opts fCount=\"0\" fType=\"0\" iCount=\"" + iCount + "\" iType=\"0\" pCount=\"0\" pType=\"0\" "
                + "format=\"0\" pidVer=\"2.0\" timeout=\"" + timeout + "\" env=\"" + env + "\" wadh=\"\"/></PidOptions>";
    }

    static ActivityController<RDActivity> capture(String pidOptions) {
        return start(new Intent(IRIS + "CAPTURE").putExtra("PID_OPTIONS", pidOptions));
    }

    /**
     * The nonce is the last 12 bytes of ts and the AAD is its last 16. The 128-bit tag means a
     * wrong key or data makes doFinal throw.
     */
    static byte[] gcm(byte[] key, byte[] ts, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
        aes.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
        return aes.doFinal(data);
    }

    /** Opens PID_DATA with the prod stand-in certificate's private key; returns the Pid XML after checking Resp, ci and Hmac. */
    static String open(String pidXml, int iCount) throws Exception {
        // A non-strict read (false), so elements and attributes that PidData does not map are
        // allowed.
        PidData pid = new Persister().read(PidData.class, pidXml, false);
        assertEquals("0", pid.getResp().getErrCode());
        assertEquals(String.valueOf(iCount), pid.getResp().getICount());
        assertEquals("100", pid.getResp().getQScore());
        assertEquals(ScannerStandIn.SERIAL, pid.getDeviceInfo().getAdditionalInfo().get(0).value);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream("stubs/assets/uidai_auth_prod.cer"));
        // ci must equal the certificate's expiry date formatted as yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(cert.getNotAfter()), pid.getSkey().ci);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File("stubs/auth-keys/uidai_auth_prod.p8").toPath()))));
        // The Skey is RSA PKCS#1-decrypted with the PKCS#8 private key and must yield a 32-byte
        // AES key.
        byte[] key = rsa.doFinal(Base64.decode(pid.getSkey().value, Base64.DEFAULT));
        assertEquals(32, key.length);
        assertEquals("X", pid.getData().type);
        byte[] data = Base64.decode(pid.getData().value, Base64.DEFAULT);
        // The decoded Data splits into 19 bytes of ts followed by the ciphertext. Decrypted under
        // the same key and ts, the Hmac must equal the SHA-256 of the Pid XML.
        byte[] ts = Arrays.copyOf(data, 19);
        byte[] xml = gcm(key, ts, Arrays.copyOfRange(data, 19, data.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(xml), gcm(key, ts, Base64.decode(pid.getHmac(), Base64.DEFAULT)));
        return new String(xml, "UTF-8");
    }

    @Test
    public void infoGivesReadyAndTheDeviceInfo() throws Exception {
        ActivityController<RDActivity> controller = start(new Intent(IRIS + "INFO"));
        // INFO must copy all three certificate files into dirPath byte for byte, and this is
        // checked before the activity is awaited.
        for (String name : new String[]{"prod", "preprod", "latest_prod"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/assets/uidai_auth_" + name + ".cer").toPath()), Files.readAllBytes(new File(AppConstants.dirPath + "uidai_auth_" + name + ".cer").toPath()));
        }
        Intent result = await(controller);
        String info = result.getStringExtra("RD_SERVICE_INFO");
        assertTrue(info, info.startsWith("<RDService status=\"READY\"") && info.contains("<Interface id=\"CAPTURE\""));
        DeviceInfo device = new Persister().read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO"), false);
        assertEquals(AppConstants.dpId, device.getDpId());
        assertEquals(AppConstants.rdsId, device.getRdsId());
        assertEquals(AppConstants.rdVersion, device.getRdsVer());
        assertTrue(device.getDc().length() > 0 && device.getMi().length() > 0);
        // mc must equal the keystore's decryptValue of model, underscore, serial.
        assertEquals(new KeyStoreManager().decryptValue(AppConstants.model + "_" + ScannerStandIn.SERIAL, false), device.getMc());
        assertEquals("srno", device.getAdditionalInfo().get(0).name);
        assertEquals(ScannerStandIn.SERIAL, device.getAdditionalInfo().get(0).value);
    }

    @Test
    public void deviceInfoGivesTheSerial() throws Exception {
        assertEquals(ScannerStandIn.SERIAL, await(start(new Intent(IRIS + "DEVICEINFO"))).getStringExtra("Serial_no"));
    }

    @Test
    public void captureGivesPidDataThatOpensToTheTemplates() throws Exception {
        // Only the first posh is given for iCount 2, so the second Bio is expected as UNKNOWN.
        ActivityController<RDActivity> controller = capture(opts("P", 2, 10000).replace(" wadh", " posh=\"LEFT_IRIS\" wadh"));
        String pid = open(await(controller).getStringExtra("PID_DATA"), 2);
        String bios = "";
        for (int i = 0; i < 2; i++) {
            byte[] template = controller.get().fingerTemplates.get(i);
            // Byte 26 of every captured template must be 1.
            assertEquals(1, template[26]);
            bios += "<Bio type=\"IIR\" posh=\"" + (i == 0 ? "LEFT_IRIS" : "UNKNOWN") + "\" bs=\"[^\"]+\">"
                    + Base64.encodeToString(template, Base64.NO_WRAP).replace("+", "\\+") + "</Bio>";
        }
        // The ts attribute must be 19 characters drawn from digits, dashes, T and colons.
        assertTrue(pid, pid.matches("<Pid ts=\"[-0-9T:]{19}\" ver=\"2.0\"><Bios>" + bios + "</Bios></Pid>"));
    }

    @Test
    public void captureGivesPidDataForARunningDownloadAndADeclinedUpdate() throws Exception {
        ActivityController<RDActivity> controller = capture(opts("P", 1, 10000));
        // Status 22 sent while the capture runs must turn its PID_DATA into errCode 1000.
        AppUtils.sendStatus(22, app);
        assertTrue(await(controller).getStringExtra("PID_DATA").contains("errCode=\"1000\""));
        // An offered update makes the capture stop on a dialog. Its negative button must give
        // errCode -2.
        server.offerUpdate("2.0.0", new byte[]{1});
        controller = capture(opts("P", 1, 10000));
        run(controller.get());
        ((AlertDialog) controller.get().currentDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(await(controller).getStringExtra("PID_DATA").contains("errCode=\"-2\""));
    }

    @Test
    public void consoleInfoKeyRotationStartServiceAndStatusButtons() throws Exception {
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        // button4 asks for INFO for a result. RDActivity's result is fed back, and the console
        // must show a Device Info dialog.
        console.findViewById(R.id.button4).performClick();
        Intent asked = shadowOf(console).getNextStartedActivityForResult().intent;
        shadowOf(console).receiveResult(asked, Activity.RESULT_OK, await(start(asked)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Device Info", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Rds ID = " + AppConstants.rdsId + "\nRds Ver = " + AppConstants.rdVersion));

        // Cleared so that the first request recorded after the key-rotation click must be
        // device/keyRotation.
        server.requests.clear();
        console.findViewById(R.id.key_rotation).performClick();
        asked = shadowOf(console).getNextStartedActivityForResult().intent;
        assertTrue(await(start(asked)).getStringExtra("RD_SERVICE_INFO").contains("READY"));
        assertEquals("device/keyRotation", server.requests.get(0));

        // Start Service: the service reads the serial from the scanner, registered already
        console.findViewById(R.id.button6).performClick();
        // The service is built from the intent that Start Service recorded; the loop runs until
        // the service stops itself.
        RegistrationService service = Robolectric.buildService(RegistrationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        for (int i = 0; i < 1500 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ScannerStandIn.SERIAL, service.serialNumber);
        // The serial must be the only key the server has issued.
        assertEquals(Set.of(ScannerStandIn.SERIAL), server.issued.keySet());
        String[] toasts = {"RD Status : Device Connected", "Key Rotation : true", "isUsed : true"};
        int[] buttons = {R.id.button0, R.id.button1, R.id.button3};
        for (int i = 0; i < 3; i++) {
            console.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tamperedKeystoreFoundInAFreshProcessResetsTheRegistration() throws Exception {
        await(start(new Intent(IRIS + "INFO")));
        // An empty keyAlias and a properties file whose checksum is 00 must toast "Keystore
        // tampered". A fresh INFO must then register again, so the first request is
        // device/register.
        AppConstants.keyAlias = "";
        Files.write(new File(AppConstants.devicePropertiesPath).toPath(), ("serial_no=" + ScannerStandIn.SERIAL + "\ndevice_code=dc\ncheck_sum=00\n").getBytes());
        server.requests.clear();
        ActivityController<RDActivity> controller = start(new Intent(IRIS + "INFO"));
        assertEquals("Keystore tampered", ShadowToast.getTextOfLatestToast());
        assertTrue(await(controller).getStringExtra("RD_SERVICE_INFO").contains("READY"));
        assertEquals("device/register", server.requests.get(0));
    }

    @Test
    public void captureAndActionErrorsGiveTheirCodes() throws Exception {
        // invalid PidOptions: the validator's code in PID_DATA; the console's own capture button asks env S
        assertTrue(await(capture(opts("P", 0, 10000))).getStringExtra("PID_DATA").contains("errCode=\"140\""));
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        // button5 starts the console's own capture; its env S must give 100.
        console.findViewById(R.id.button5).performClick();
        assertTrue(await(start(shadowOf(console).getNextStartedActivityForResult().intent)).getStringExtra("PID_DATA").contains("errCode=\"100\""));

        // capture time-out: the retry dialog, whose Retry captures again; cancelled, 700 (without env: the
        // rejected env S above is not kept)
        ScannerStandIn.frames = -1;
        ActivityController<RDActivity> controller = capture(opts("", 1, 2000));
        // Two timeouts: the first retry dialog takes Retry (positive), which captures again, and
        // the second takes cancel (negative). Each waits, advancing the clock 100 ms per round,
        // until errorDialogBuilder is set.
        for (int attempt = 0; attempt < 2; attempt++) {
            run(controller.get());
            for (int i = 0; i < 100 && controller.get().errorDialogBuilder == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app.getString(R.string.toast_iriscapture_timeout), shadowOf(retry).getMessage().toString());
            retry.getButton(attempt == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Cancelling the second retry dialog must end the capture with errCode 700.
        assertTrue(await(controller).getStringExtra("PID_DATA").contains("errCode=\"700\""));
        // Restored so that the later captures get frames.
        ScannerStandIn.frames = 2;

        // certificate checksum mismatch: 240 (the device is registered by the capture above)
        Files.write(new File(AppConstants.prodChecksumPath).toPath(), "uidaipro_checksum=00\n".getBytes());
        assertTrue(await(capture(opts("P", 1, 10000))).getStringExtra("RD_SERVICE_INFO").contains("UIDAI certificate checksum verification failed"));

        // no device: 720
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(ScannerStandIn.attach(app));
        assertTrue(await(capture(opts("P", 1, 10000))).getStringExtra("RD_SERVICE_INFO").contains("Device not ready"));

        // used by another app: 710; an unknown action: 405
        new RdPreferences(app).editor.putBoolean("USING_ANOTHER_APP", true).commit();
        assertTrue(await(capture(opts("P", 1, 10000))).getStringExtra("RD_SERVICE_INFO").contains("Being used by another application"));
        new RdPreferences(app).editor.putBoolean("USING_ANOTHER_APP", false).commit();
        assertTrue(await(start(new Intent(IRIS + "OTHER"))).getStringExtra("RD_SERVICE_INFO").contains("Invalid action"));

        // a device model other than the expected one: its dialog's Exit gives 999
        AppConstants.checkDeviceModel = true;
        controller = Robolectric.buildActivity(RDActivity.class, new Intent(IRIS + "INFO")).create();
        AppConstants.checkDeviceModel = false;
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(controller).getStringExtra("RD_SERVICE_INFO").contains("Internal error"));
    }
}
