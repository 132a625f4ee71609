/*
 * Runs RegistrationService end to end against a local management server, the Android key store and
 * a scanner, checking the status codes it broadcasts and the requests, keys, files and preferences
 * it leaves. setUp points AppConstants.baseUrl at a fresh server, resets the key store and deletes
 * the device properties and certificate files, so each test starts unregistered. Status codes
 * arrive as local broadcasts on the rd_service action and are collected by receiver; run clears
 * the status and request logs, starts the service with a serial and waits in awaitStatus for the
 * first non-progress code. The server's request log then shows which calls that run made, in
 * order.
 */
package com.telvero.register.device.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dallavan.client.core.keystore.KeyStoreManager;
import com.telvero.register.device.broadcast.UsbReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.PermissionHelper;
import app.dallavan.xml.RdPreferences;
import app.dallavan.xml.RdUtils;
import app.dallavan.xml.Session;
import standin.idms.ManagementServer;
import standin.scanner.ScannerStandIn;

/** RegistrationService against the management-server, keystore and scanner stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest {
    static final String SERIAL = "SN1001";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Integer> statuses = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    /**
     * Records statusCode (-1 when absent) and errorMessage of every broadcast in arrival order.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent.getIntExtra("statusCode", -1));
            messages.add(intent.getStringExtra("errorMessage"));
        }
    };
    ManagementServer server;
    KeyStoreManager keys;
    RegistrationService service;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        AppConstants.baseUrl = server.baseUrl;
        keys = new KeyStoreManager();
        // Clearing the keys and the files below keeps an earlier test's registration from
        // short-circuiting this one.
        keys.resetKeystore();
        for (String path : new String[]{AppConstants.devicePropertiesPath, AppConstants.prodCertPath, AppConstants.preProdCertPath}) {
            new File(path).delete();
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("rd_service"));
    }

    @After
    public void tearDown() {
        // Unregistering stops this instance's receiver from collecting broadcasts sent during
        // later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** Runs the main looper (and so the AsyncTasks' results) until a status other than 108 (progress) or 22 (download running). */
    int awaitStatus() throws InterruptedException {
        // Polls up to 3000 times with a 10 ms pause, about 30 seconds, since results only reach
        // the receiver when the looper is idled after background work finishes.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans the whole list each pass, so it returns the earliest final code received;
            // callers clear statuses first so an older run's code is not returned.
            for (int status : statuses) if (status != 108 && status != 22) return status;
            Thread.sleep(10);
        }
        // -1 means no final code arrived in time, which makes the callers' equality checks fail.
        return -1;
    }

    RegistrationService start(Intent intent) {
        // Creates and starts the service with flags 0 and start id 1, keeping it in the field so
        // tests can call its methods afterwards.
        return service = Robolectric.buildService(RegistrationService.class, intent).create().startCommand(0, 1).get();
    }

    int run(String serial) throws InterruptedException {
        // Both logs are cleared so the returned code and server.requests reflect only this run.
        statuses.clear();
        server.requests.clear();
        start(new Intent(app, RegistrationService.class).putExtra("serial_no", serial));
        return awaitStatus();
    }

    static Properties load(String path) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    void assertRegistered(String serial) throws Exception {
        // Key alias is model and serial joined by an underscore, e.g. SN1001 gives model_SN1001.
        String alias = AppConstants.model + "_" + serial;
        X509Certificate cert = (X509Certificate) keys.keyStore.getCertificate(alias);
        // The stored certificate must be the one the server issued for this serial.
        assertEquals(server.issued.get(serial), cert);
        assertTrue(keys.isKeyValid(alias));
        Properties device = load(AppConstants.devicePropertiesPath);
        assertEquals(serial, device.getProperty("serial_no"));
        assertTrue(device.getProperty("device_code").length() > 0);
        // check_sum must be the SHA-256 hex of the value decrypted under this alias.
        assertEquals(RdUtils.sha256Hex(keys.decryptValue(alias, false).getBytes()), device.getProperty("check_sum"));
        for (String name : new String[]{"prod", "preprod"}) {
            // Each environment's certificate under dirPath must match the served asset byte for
            // byte, and its checksum file must hold that content's SHA-256 hex, compared ignoring
            // case.
            byte[] served = Files.readAllBytes(new File("stubs/assets/uidai_auth_" + name + ".cer").toPath());
            assertArrayEquals(served, Files.readAllBytes(new File(AppConstants.dirPath + "uidai_auth_" + name + ".cer").toPath()));
            String checksum = RdUtils.toHex(MessageDigest.getInstance("SHA-256").digest(served));
            String file = name.equals("prod") ? AppConstants.prodChecksumPath : AppConstants.preProdChecksumPath;
            assertTrue(checksum.equalsIgnoreCase(load(file).getProperty(name.equals("prod") ? "uidaipro_checksum" : "uidaiprepro_checksum")));
        }
    }

    @Test
    public void cleanStartRegistersRotatesChecksBothCertificatesAndIsReady() throws Exception {
        // A clean start makes eight requests: register, key rotation, then details, download and
        // verify for the prod certificate and again for preprod.
        assertEquals(12, run(SERIAL));
        assertEquals(List.of("device/register", "device/keyRotation", "cert/details/p", "files/uidai_auth_prod.cer", "cert/verify",
                "cert/details/pp", "files/uidai_auth_preprod.cer", "cert/verify"), server.requests);
        assertRegistered(SERIAL);
        assertEquals("RD Service Ready", new RdPreferences(app).preferences.getString("RD_STATUS_FLAG", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startedAgainIsReadyWithoutRequests() throws Exception {
        run(SERIAL);
        assertEquals(12, run(SERIAL));
        // An empty log shows the second start reused the stored registration, key and
        // certificates.
        assertEquals(List.of(), server.requests);
    }

    @Test
    public void registrationPastItsTimeRegistersAgain() throws Exception {
        run(SERIAL);
        // reg_time a second in the past makes the rerun request only registration and store a
        // reg_time later than now.
        new RdPreferences(app).editor.putLong("reg_time", System.currentTimeMillis() - 1000).commit();
        assertEquals(12, run(SERIAL));
        assertEquals(List.of("device/register"), server.requests);
        assertTrue(new RdPreferences(app).preferences.getLong("reg_time", 0) > System.currentTimeMillis());
    }

    @Test
    public void withoutSerialTheUsbAttachOpensTheScannerForIt() throws Exception {
        // Scanner attached and permissions granted before the attach broadcast; the intent the
        // receiver started is then run directly and must register the scanner's serial.
        ScannerStandIn.attach(app);
        shadowOf(app).grantPermissions(PermissionHelper.permissions);
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        RdPreferences preferences = new RdPreferences(app);
        assertTrue(preferences.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", false));
        assertEquals("Device Connected", preferences.preferences.getString("RD_STATUS_FLAG", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        start(started);
        assertEquals(12, awaitStatus());
        assertRegistered(ScannerStandIn.SERIAL);
    }

    @Test
    public void serverRefusalGives13() throws Exception {
        server.refused.add("device/register");
        assertEquals(13, run(SERIAL));
        // The refusal text is also left in the Session singleton's value.
        assertEquals("Request refused for this device", Session.getInstance().value);
    }

    @Test
    public void safetyNetFailureGives14NamingTheFailedCheck() throws Exception {
        // Built without an intent or startCommand, so only the results fed below produce
        // broadcasts.
        RegistrationService service = Robolectric.buildService(RegistrationService.class).create().get();
        service.safetyNetInactive = false;
        // First pass reports basic integrity passed and CTS failed, the second the reverse, which
        // is why the CTS message is expected first.
        for (boolean basic : new boolean[]{true, false}) {
            service.onSafetyNetResult(basic, !basic);
        }
        assertEquals(14, awaitStatus());
        assertEquals(List.of("SafetyNet request failed. CTS Profile validation failed.",
                "SafetyNet request failed. Basic integrity validation failed."), messages);
    }

    @Test
    public void noServerGives7() throws Exception {
        server.stop();
        assertEquals(7, run(SERIAL));
    }

    @Test
    public void keyRotationRefusedGives15() throws Exception {
        server.refused.add("device/keyRotation");
        assertEquals(15, run(SERIAL));
    }

    @Test
    public void certificateDetailsRefusedGive16() throws Exception {
        // Refusing only preprod details shows a failure on the second certificate still ends the
        // run with 16.
        server.refused.add("cert/details/pp");
        assertEquals(16, run(SERIAL));
    }

    @Test
    public void signingFailureGives20WithoutRequest() throws Exception {
        run(SERIAL);
        statuses.clear();
        server.requests.clear();
        // With an empty serial, register broadcasts 20 without any request reaching the server.
        service.serialNumber = "";
        service.register();
        assertEquals(20, awaitStatus());
        assertEquals(List.of(), server.requests);
    }

    @Test
    public void softwareUpdateOfferedGives21AndDownloads() throws Exception {
        server.offerUpdate("2.0.0", new byte[]{1, 2, 3});
        assertEquals(21, run(SERIAL));
        assertEquals(List.of("device/register", "software/update"), server.requests);
        // The offered download URL is stored in AppConstants.softwareUpdateUrl, under the server's
        // files path.
        assertEquals(server.baseUrl + "files/update.apk", AppConstants.softwareUpdateUrl);
        statuses.clear();
        // Started by hand with that URL; it must write the offered bytes to the APK path and
        // record rdVersion under SOFTWARE_UPDATE.
        Robolectric.buildService(DownloadService.class, new Intent().putExtra("url", AppConstants.softwareUpdateUrl)).create().startCommand(0, 1);
        assertEquals(18, awaitStatus());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(AppUtils.getApkPath()).toPath()));
        assertEquals(AppConstants.rdVersion, new RdPreferences(app).preferences.getString("SOFTWARE_UPDATE", null));
    }

    @Test
    public void certificateUpdateOfferedIsDownloadedStoredAndVerified() throws Exception {
        server.offerCertUpdate("uidai_auth_latest_prod.cer");
        assertEquals(12, run(SERIAL));
        // Only the first four requests are checked; the offered file must replace the prod
        // certificate and its checksum be stored.
        assertEquals(List.of("device/register", "cert/update", "files/uidai_auth_latest_prod.cer", "cert/verify"), server.requests.subList(0, 4));
        byte[] served = Files.readAllBytes(new File("stubs/assets/uidai_auth_latest_prod.cer").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(AppConstants.prodCertPath).toPath()));
        String checksum = RdUtils.toHex(MessageDigest.getInstance("SHA-256").digest(served));
        assertTrue(checksum.equalsIgnoreCase(load(AppConstants.prodChecksumPath).getProperty("uidaipro_checksum")));
    }

    @Test
    public void keyRotationReplyReachesItsHandler() throws Exception {
        run(SERIAL);
        X509Certificate before = server.issued.get(SERIAL);
        start(new Intent(app, RegistrationService.class).putExtra("serial_no", SERIAL));
        // Cleared after this start so awaitStatus reports the code that follows rotateKeys.
        statuses.clear();
        service.rotateKeys();
        assertEquals(12, awaitStatus());
        // A different certificate for the serial shows the server issued a new one.
        assertTrue(!before.equals(server.issued.get(SERIAL)));
        assertRegistered(SERIAL);
    }

    @Test
    public void keystoreCheckSendsValidKeyToCertificatesAndInvalidOneToRotation() throws Exception {
        run(SERIAL);
        // Deleting only the prod certificate makes the next run fetch just that one, without
        // register or rotation.
        new File(AppConstants.prodCertPath).delete();
        assertEquals(12, run(SERIAL));
        assertEquals(List.of("cert/details/p", "files/uidai_auth_prod.cer", "cert/verify"), server.requests);

        String alias = AppConstants.model + "_" + SERIAL;
        // Rewriting the alias as a certificate entry makes the key check fail, so the next run
        // starts with key rotation and ends registered again.
        keys.keyStore.setCertificateEntry(alias, keys.keyStore.getCertificate(alias));
        assertEquals(12, run(SERIAL));
        assertEquals("device/keyRotation", server.requests.get(0));
        assertRegistered(SERIAL);
    }
}
