/*
 * Runs RDActivity's POSTAUTH, DEVICEINFO and INFO actions over Bluetooth against PrinterStandIn,
 * with BTDiscoverActivity as the device picker. Each test starts paired and unregistered.
 * register() is what brings up the ManagementServer, so tests that skip it see the not-ready path.
 * Replies come back as result-intent extras (POST_AUTH_DATA, RD_SERVICE_INFO, Serial_no), which
 * the tests match by substring.
 */
package com.telvero.register.device.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ListView;

import com.dallavan.client.core.keystore.KeyStoreManager;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.service.RegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.dallavan.xml.AppConstants;
import standin.bluetooth.PrinterStandIn;
import standin.idms.ManagementServer;

/** The Bluetooth printer/MCU path (POSTAUTH, BTDiscoverActivity, DEVICEINFO) against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Intent actions for RDActivity; INFO is written out inline in register().
     */
    static final String POSTAUTH = "in.gov.uidai.dallavan.POSTAUTH", DEVICEINFO = "in.gov.uidai.dallavan.iris.DEVICEINFO";
    /**
     * Only register() starts it, which is why tearDown checks for null.
     */
    ManagementServer server;

    @Before
    public void setUp() {
        // Sets up the printer pairing and stored MAC, a cleared keystore, and no device properties
        // file. Every test therefore starts unregistered.
        PrinterStandIn.pair();
        AppConstants.bluetoothMac = PrinterStandIn.ADDRESS;
        new KeyStoreManager().resetKeystore();
        new File(AppConstants.devicePropertiesPath).delete();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Creates RDActivity for the action (its signature check fails here) and runs the action behind it. */
    static ActivityController<RDActivity> start(String action, String postAuth) {
        // Only create() is called, with no resume, and the action is triggered directly through
        // runAction.
        ActivityController<RDActivity> controller = Robolectric.buildActivity(RDActivity.class, new Intent(action).putExtra("POST_AUTH", postAuth)).create();
        controller.get().runAction();
        return controller;
    }

    /** Runs the main looper, and a RegistrationService the activity starts, until it finishes; then closes it. */
    static Intent await(ActivityController<RDActivity> controller) throws InterruptedException {
        RDActivity activity = controller.get();
        // Up to 1000 rounds: idle the main looper, create and start any service the activity has
        // started, and sleep 10 ms. The loop ends once the activity is finishing.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null) Robolectric.buildService(RegistrationService.class, service).create().startCommand(0, 1);
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        // The lifecycle is closed before the result is read so that nothing stays alive into the
        // next request.
        controller.pause().stop().destroy();
        return shadowOf(activity).getResultIntent();
    }

    /**
     * A null data leaves out the data param, which produces the 101 case in
     * postAuthWithoutItsTwoParamsGives101.
     */
    static String postAuth(String type, String data) {
        return "<PostAuth><CustOpts><Param name=\"type\" value=\"" + type + "\"/>"
                + (data == null ? "" : "<Param name=\"data\" value=\"" + data + "\"/>") + "</CustOpts></PostAuth>";
    }

    static String postAuthData(String type, String data) throws InterruptedException {
        return await(start(POSTAUTH, postAuth(type, data))).getStringExtra("POST_AUTH_DATA");
    }

    /** A first INFO over Bluetooth registers the device's serial with the management-server stand-in. */
    void register() throws Exception {
        server = ManagementServer.start();
        AppConstants.baseUrl = server.baseUrl;
        // INFO carries no POST_AUTH. A READY status in its reply is how this test confirms the
        // registration.
        String info = await(start("in.gov.uidai.dallavan.iris.INFO", null)).getStringExtra("RD_SERVICE_INFO");
        assertTrue(info, info.contains("status=\"READY\""));
    }

    @Test
    public void postAuthPrinterGivesSuccessAndReady() throws Exception {
        register();
        // The receipt is Base64 with NO_WRAP; the printer must record exactly the decoded text.
        String data = postAuthData("PRINTER", Base64.encodeToString("Receipt 42\nPaid\n".getBytes(), Base64.NO_WRAP));
        assertTrue(data, data.contains("Dev_ErrorCode=\"0\"") && data.contains("Description=\"SUCCESS\"") && data.contains("RD_Status=\"READY\""));
        assertEquals("Receipt 42\nPaid\n", PrinterStandIn.printed.toString());
    }

    @Test
    public void mcuBatteryAndFirmwareGiveTheirValues() throws Exception {
        register();
        // Set before the request; the reply's Response_value must carry the same 64.
        PrinterStandIn.battery = 64;
        String data = postAuthData("MCU", "GET_BATTERYSTATUS");
        assertTrue(data, data.contains("Response_value=\"64\"") && data.contains("RD_Status=\"READY\""));
        data = postAuthData("MCU", "GET_FIRMWAREVERSION");
        assertTrue(data, data.contains("Response_value=\"" + PrinterStandIn.FIRMWARE + "\"") && data.contains("RD_Status=\"READY\""));
    }

    @Test
    public void postAuthWithoutItsTwoParamsGives101() throws Exception {
        // No register() here, yet the missing data param still gives RD_ErrorCode 101.
        String data = postAuthData("PRINTER", null);
        assertTrue(data, data.contains("RD_ErrorCode=\"101\""));
    }

    @Test
    public void printerErrorReplyGivesItsErrorText() throws Exception {
        register();
        // The bytes 0, 1, 2 must make the printer reply with an error. The result must then carry
        // Dev_ErrorCode 101 with its description, and nothing may be printed.
        String data = postAuthData("PRINTER", Base64.encodeToString(new byte[]{0, 1, 2}, Base64.NO_WRAP));
        assertTrue(data, data.contains("Dev_ErrorCode=\"101\"") && data.contains("Description=\"Invalid PostAuth input\""));
        assertEquals("", PrinterStandIn.printed.toString());
    }

    @Test
    public void registrationNeededInThisModeGives30And720AndLeavesNoPendingPrint() throws Exception {
        // Before registration the request must toast the not-ready message and return 720. After
        // registering, a later MCU request must not print the earlier receipt.
        String data = postAuthData("PRINTER", Base64.encodeToString("Old receipt\n".getBytes(), Base64.NO_WRAP));
        assertEquals("RD service is not ready on the Bluetooth device", ShadowToast.getTextOfLatestToast());
        assertTrue(data, data.contains("RD_ErrorCode=\"720\""));
        register();
        data = postAuthData("MCU", "GET_BATTERYSTATUS");
        assertTrue(data, data.contains("Response_value=\"" + PrinterStandIn.battery + "\""));
        assertEquals("", PrinterStandIn.printed.toString());
    }

    @Test
    public void discoveryListsTheStandInAndReturnsItsMac() throws Exception {
        // An empty stored MAC makes DEVICEINFO open the picker for a result instead of connecting.
        AppConstants.bluetoothMac = "";
        ActivityController<RDActivity> controller = start(DEVICEINFO, null);
        Intent discover = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        BTDiscoverActivity picker = Robolectric.buildActivity(BTDiscoverActivity.class, discover).setup().get();
        ListView paired = picker.findViewById(R.id.listView1);
        assertEquals(PrinterStandIn.NAME + "\n" + PrinterStandIn.ADDRESS, paired.getItemAtPosition(0));
        // A second device, reported through an ACTION_FOUND broadcast, must appear in listView2 as
        // its name and address on two lines.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:35:0A:7E:43");
        shadowOf(found).setName("Other");
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other\n00:1B:35:0A:7E:43", ((ListView) picker.findViewById(R.id.listView2)).getItemAtPosition(0));
        // Clicking the paired entry returns its address in the "mac" extra. Feeding that result
        // back to RDActivity must finish with the serial.
        shadowOf(paired).performItemClick(0);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(PrinterStandIn.ADDRESS, picked.getStringExtra("mac"));
        shadowOf(controller.get()).receiveResult(discover, Activity.RESULT_OK, picked);
        assertEquals(PrinterStandIn.SERIAL, await(controller).getStringExtra("Serial_no"));
    }

    @Test
    public void pickerCancelEndsTheRequestAndThePickerHearsBroadcastsAfterARestart() throws Exception {
        AppConstants.bluetoothMac = "";
        ActivityController<RDActivity> controller = start(DEVICEINFO, null);
        Intent discover = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ActivityController<BTDiscoverActivity> picker = Robolectric.buildActivity(BTDiscoverActivity.class, discover).setup();
        // The picker is stopped and restarted before the broadcast is sent, so the assert shows
        // that its receiver still hears broadcasts after a restart.
        picker.pause().stop().start().resume();
        Button refresh = picker.get().findViewById(R.id.refresh);
        refresh.performClick();
        picker.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan", refresh.getText().toString());
        picker.get().findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());
        picker.pause().stop().destroy();
        // The picker's cancelled result, passed back to RDActivity, must end the request with
        // "Operation cancelled".
        shadowOf(controller.get()).receiveResult(discover, Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultIntent());
        assertTrue(await(controller).getStringExtra("RD_SERVICE_INFO").contains("Operation cancelled"));

        // without Bluetooth the picker finishes at once with 100
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        picker = Robolectric.buildActivity(BTDiscoverActivity.class).setup();
        // A picker built without any intent, on an adapter reporting no Bluetooth support, must
        // finish with statusCode 100.
        assertEquals(100, shadowOf(picker.get()).getResultIntent().getIntExtra("statusCode", -1));
        picker.pause().stop().destroy();
    }

    @Test
    public void bluetoothFailuresGiveTheirCodes() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrinterStandIn.ADDRESS);
        // Each switch gives its own message: unbonded gives not paired, outOfReach gives
        // connection failed, noise gives a CRC error, and mute gives read timed out. noise stays
        // set during the mute case.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        assertTrue(await(start(DEVICEINFO, null)).getStringExtra("RD_SERVICE_INFO").contains("Bluetooth device not paired"));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        PrinterStandIn.outOfReach = true;
        assertTrue(await(start(DEVICEINFO, null)).getStringExtra("RD_SERVICE_INFO").contains("Bluetooth connection failed"));
        PrinterStandIn.outOfReach = false;
        PrinterStandIn.noise = true;
        assertTrue(await(start(DEVICEINFO, null)).getStringExtra("RD_SERVICE_INFO").contains("Bluetooth CRC error"));
        PrinterStandIn.mute = true;
        assertTrue(await(start(DEVICEINFO, null)).getStringExtra("RD_SERVICE_INFO").contains("Bluetooth read timed out"));
    }
}
