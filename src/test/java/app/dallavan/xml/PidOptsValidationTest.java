/*
 * Calls PidOptsValidation.validate on PidOptions XML. It returns 0 when the XML is valid, or one
 * code for the first rule the XML breaks. A successful call also fills listPosh, timeout, format,
 * bioType and wadh on the instance. Because those fields stay on the instance, the fill test makes
 * a fresh validator for each case.
 */
package app.dallavan.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PidOptsValidationTest {

    /**
     * Wraps the attributes in one Opts element under a PidOptions root that carries ver="1.0".
     */
    private static String opts(String attributes) {
        return "<PidOptions ver=\"1.0\"><Opts " + attributes + " /></PidOptions>";
    }

    /**
     * The smallest attribute set that validates to 0. Tests append to it, so a leading space is
     * needed before each added attribute.
     */
    private static final String VALID = "iCount=\"1\" iType=\"0\" format=\"0\" pidVer=\"2.0\" env=\"P\"";

    private static int validate(String xml) {
        return new PidOptsValidation().validate(xml);
    }

    @Test
    public void malformedOrIncompleteOptionsGive100() {
        // Truncated XML, a root without ver, a root without Opts, and env S all give the same 100.
        assertEquals(100, validate("<PidOptions ver="));
        assertEquals(100, validate("<PidOptions><Opts " + VALID + " /></PidOptions>"));
        assertEquals(100, validate("<PidOptions ver=\"1.0\"></PidOptions>"));
        assertEquals(100, validate(opts("iCount=\"1\" pidVer=\"2.0\" env=\"S\"")));
    }

    @Test
    public void eachRuleHasItsCode() {
        assertEquals(140, validate(opts("iCount=\"0\" pidVer=\"2.0\"")));
        assertEquals(130, validate(opts("iCount=\"1\" iType=\"1\" pidVer=\"2.0\"")));
        assertEquals(190, validate(opts("iCount=\"1\" format=\"2\" pidVer=\"2.0\"")));
        assertEquals(150, validate(opts("iCount=\"1\" pidVer=\"1.0\"")));
        assertEquals(150, validate(opts("iCount=\"1\"")));
        // The accepted timeout range runs from 2000 to 60000 ms, both ends included: 1999 and
        // 60001 give 160, and 60000 gives 0.
        assertEquals(160, validate(opts(VALID + " timeout=\"1999\"")));
        assertEquals(160, validate(opts(VALID + " timeout=\"60001\"")));
        assertEquals(0, validate(opts(VALID + " timeout=\"60000\"")));
    }

    @Test
    public void validOptionsFillPoshFormatAndTimeout() {
        PidOptsValidation validation = new PidOptsValidation();
        // iCount 2 with no posh pads listPosh with two UNKNOWN entries. With no timeout, timeout
        // becomes 20000. Format 1 maps to "P", and bioType is always "IIR".
        assertEquals(0, validation.validate(opts("iCount=\"2\" format=\"1\" pidVer=\"2.0\" env=\"PP\" wadh=\"w\"")));
        assertEquals(Arrays.asList("UNKNOWN", "UNKNOWN"), validation.listPosh);
        assertEquals(20000, validation.timeout);
        assertEquals("P", validation.format);
        assertEquals("IIR", validation.bioType);
        assertEquals("w", validation.wadh);

        validation = new PidOptsValidation();
        // The posh list is split on commas and trimmed, then padded with UNKNOWN up to iCount 3.
        // Format is absent here, so it falls back to "X".
        assertEquals(0, validation.validate(opts("iCount=\"3\" pidVer=\"2.0\" posh=\"LEFT_IRIS, RIGHT_IRIS\" timeout=\"5000\"")));
        assertEquals(Arrays.asList("LEFT_IRIS", "RIGHT_IRIS", "UNKNOWN"), validation.listPosh);
        assertEquals(5000, validation.timeout);
        assertEquals("X", validation.format);
    }
}
