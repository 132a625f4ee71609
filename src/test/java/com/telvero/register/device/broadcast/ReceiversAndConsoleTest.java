/*
 * Drives the manifest receivers, the application's default uncaught-exception handler and three
 * console buttons under Robolectric, then checks the preferences, static flags, device lists,
 * services and key store they leave behind. Each test seeds state first: preference values through
 * RdPreferences, static flags in AppConstants, and a running-service entry for RegistrationService
 * so stop requests can be observed. Broadcasts go to the receivers the manifest declares, and the
 * main looper is idled so they finish before the assertions run.
 */
package com.telvero.register.device.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.telvero.iris.register.device.R;
import com.telvero.register.device.activity.MainActivity;
import com.telvero.register.device.service.RegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Signature;
import java.util.List;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.RdPreferences;
import rd.lib.device.core.keystore.DeviceSigner;

/** UsbReceiver detach, BootReceiver, RDApplication's crash handler, console buttons. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversAndConsoleTest {
    /**
     * JUnit builds a new instance for each test, so both fields are fresh per test; RdPreferences
     * exposes an editor to seed values and the preferences to read back what the code wrote.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final RdPreferences preferences = new RdPreferences(app);

    /** Sends the intent to the receivers the manifest names for it. */
    void broadcast(Intent intent) {
        // Fails early if the manifest declares no receiver for this action, since sendBroadcast
        // would otherwise reach nobody and the later assertions would fail for a misleading
        // reason.
        assertFalse(shadowOf(app).getReceiversForIntent(intent).isEmpty());
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is drained before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void serviceRunning() {
        // Lists RegistrationService among the services the shadow ActivityManager reports as
        // running; tests that call this then expect a stop request for that service.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RegistrationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    }

    static KeyStore key1() throws Exception {
        // RSA pair under alias key1 for signing with SHA-256 and PKCS#1 padding, which matches the
        // SHA256withRSA check in the console test; the returned store is used to read its
        // certificate and count entries.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("key1", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
        generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    @Test
    public void usbDetachStopsTheServiceAndClearsListsFlagsAndPrefs() {
        AppUtils.loadDevices(app, false);
        // Chained assignment sets both static flags to true so the detach has something to clear.
        AppConstants.deviceAttached = AppConstants.usbConnected = true;
        preferences.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", true).commit();
        serviceRunning();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(RegistrationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(AppUtils.deviceList.isEmpty() && AppUtils.deviceNames.isEmpty());
        assertFalse(AppConstants.deviceAttached || AppConstants.usbConnected);
        // The default of true means this passes only if false was actually written, not if the key
        // is missing; the boot and crash checks use the same pattern.
        assertFalse(preferences.preferences.getBoolean("DEVICE_CONN_STATUS_FLAG", true));
        assertEquals("Device Disconnected", preferences.preferences.getString("RD_STATUS_FLAG", null));
    }

    @Test
    public void bootClearsItsTwoFlags() {
        preferences.editor.putBoolean("USING_ANOTHER_APP", true).putBoolean("CERT_PINNING_FLAG", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(preferences.preferences.getBoolean("USING_ANOTHER_APP", true));
        assertFalse(preferences.preferences.getBoolean("CERT_PINNING_FLAG", true));
    }

    @Test
    public void crashHandlerResetsPrefsStopsTheServiceAndExitsWith1() {
        preferences.editor.putBoolean("USING_ANOTHER_APP", true).putString("SOFTWARE_UPDATE", "1.0.0").commit();
        serviceRunning();
        // One-element array so the anonymous SecurityManager can record the exit code for the
        // assertion after the catch.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so installing the manager and removing it in
            // finally do not throw.
            public void checkPermission(Permission permission) {
            }

            // Turns System.exit into an exception, so the handler's exit lands in the catch below
            // instead of ending the test JVM.
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // Calls the default handler directly; if it returns without exiting, fail reports it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
            fail("exit expected");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, status[0]);
        assertFalse(preferences.preferences.getBoolean("USING_ANOTHER_APP", true));
        assertEquals("", preferences.preferences.getString("SOFTWARE_UPDATE", null));
        assertEquals(RegistrationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void consoleDeletesKeysSignsUnderKey1AndStartsTheService() throws Exception {
        KeyStore store = key1();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // signed[0] receives the data passed to the signer and signed[1] the signature it
        // returned.
        byte[][] signed = new byte[2][];
        // Replaces the activity's signer with one that records its input and output while still
        // signing through the real implementation.
        activity.signer = new DeviceSigner(activity) {
            public byte[] sign(byte[] data, String alias) throws Exception {
                signed[0] = data;
                return signed[1] = super.sign(data, alias);
            }
        };
        activity.findViewById(R.id.capture_button).performClick();
        // Verifying with key1's certificate passes only if the capture button signed under that
        // alias.
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(store.getCertificate("key1"));
        check.update(signed[0]);
        assertTrue(check.verify(signed[1]));

        activity.findViewById(R.id.button2).performClick();
        // Drained so work the click posted to the main looper, such as the toast, has run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Zero entries shows key1, created above, was removed.
        assertEquals(0, store.size());
        assertEquals("Key deleted", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button6).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
    }
}
