package com.telvero.rdserivejni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dallavan.client.core.hash.HashSigner;
import com.telvero.register.device.service.RegistrationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Jobs resting on the native stand-ins (stubs/native): every test here shares one sandbox. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

    @Test
    public void jniConsoleSignsAndShowsBothBluetoothRoundTrips() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Rds_HashSign :0", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btDohash).performClick();
        TextView info = activity.findViewById(R.id.info);
        assertTrue(info.getText().toString(), info.getText().toString().contains("Rds_HashSign success"));
        activity.findViewById(R.id.btGetData).performClick();
        String shown = info.getText().toString();
        assertTrue(shown, shown.contains("Dec Data : sampleActivity"));
        assertTrue(shown, shown.contains("Dec Data : F/W version : v1.0.0"));
    }

    @Test
    public void registerConsoleOnCreateSignsAndEncryptsTheServerUrl() {
        PrintStream err = System.err;
        ByteArrayOutputStream traces = new ByteArrayOutputStream();
        System.setErr(new PrintStream(traces, true));
        try {
            Robolectric.buildActivity(com.telvero.register.device.activity.MainActivity.class).setup();
        } finally {
            System.setErr(err);
        }
        assertFalse(traces.toString(), traces.toString().contains("AesUtil.encrypt"));
    }

    @Test
    public void registrationRequestIsSignedAndRefusedForAnEmptySerial() throws Exception {
        RegistrationService service = Robolectric.buildService(RegistrationService.class).get();
        service.hashSigner = new HashSigner();
        service.serialNumber = "IRIS1234";
        JSONObject request = new JSONObject(service.buildRequest(null));
        assertEquals("IRIS1234", request.getJSONObject("device").getString("slNo"));
        for (String key : new String[]{"ts", "sKey", "hmac"}) {
            assertFalse(key, request.optString(key).isEmpty());
        }
        service.serialNumber = "";
        assertNull(service.buildRequest(null));
    }

    @Test
    public void alteredFrameAndWrongHashAreRefused() {
        RdsHashInterface hash = new RdsHashInterface();
        byte[] mac = "f44d304a0d37".getBytes();
        byte[] frame = hash.generateFrame_BT_Request("GET_BATTERYSTATUS".getBytes(), mac);
        frame[frame.length - 20] ^= 1;
        assertNull(hash.generateParse_BT_Response(frame, mac));
        byte[] data = "MainActivity".getBytes();
        String good = hash.DRTHashGen(data, RdsHashInterface.RD_ENCODE);
        assertEquals(0, hash.DRTHashVerify(data, good.getBytes(), data, RdsHashInterface.RD_ENCODE));
        assertNotEquals(0, hash.DRTHashVerify(data, data, data, RdsHashInterface.RD_ENCODE));
    }
}
