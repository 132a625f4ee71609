package app.dallavan.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthResponseParserTest {

    private static String postAuth(String params) {
        return "<PostAuth txn=\"1\"><CustOpts>" + params + "</CustOpts></PostAuth>";
    }

    private static String param(String name, String value) {
        return "<Param name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    @Before
    public void clearFlags() {
        AppConstants.isPrintPending = false;
        AppConstants.isBatteryPending = false;
        AppConstants.isFirmwarePending = false;
        AppConstants.mcuRequested = false;
        AppConstants.printData = null;
    }

    @Test
    public void printerRequestSetsThePrintFlagAndData() {
        assertEquals(0, new AuthResponseParser().parse(postAuth(param("type", "PRINTER") + param("data", "SGVsbG8="))));
        assertTrue(AppConstants.isPrintPending);
        assertArrayEquals("Hello".getBytes(), AppConstants.printData);
        assertFalse(AppConstants.mcuRequested);
    }

    @Test
    public void mcuRequestsSetTheirFlags() {
        assertEquals(0, new AuthResponseParser().parse(postAuth(param("type", "MCU") + param("cmd", "GET_BATTERYSTATUS"))));
        assertTrue(AppConstants.mcuRequested);
        assertTrue(AppConstants.isBatteryPending);
        assertFalse(AppConstants.isFirmwarePending);

        assertEquals(0, new AuthResponseParser().parse(postAuth(param("type", "MCU") + param("cmd", "GET_FIRMWAREVERSION"))));
        assertTrue(AppConstants.isFirmwarePending);
        assertFalse(AppConstants.isPrintPending);
    }

    @Test
    public void fewerThanTwoParamsGive101() {
        assertEquals(101, new AuthResponseParser().parse(postAuth(param("type", "PRINTER"))));
        assertEquals(101, new AuthResponseParser().parse(postAuth(param("type", "") + param("data", "x"))));
        assertEquals(101, new AuthResponseParser().parse("<PostAuth/>"));
        assertFalse(AppConstants.isPrintPending);
    }
}
