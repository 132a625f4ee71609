/*
 * Feeds AuthResponseParser a PRINTER PostAuth whose data param is not Base64 and expects 101, with
 * AppConstants.isPrintPending still false afterwards.
 */
package app.dallavan.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthResponseParserTest {

    @Test
    public void printerDataThatIsNotBase64Gives101() {
        String request = "<PostAuth txn=\"1\"><CustOpts><Param name=\"type\" value=\"PRINTER\"/><Param name=\"data\" value=\"*not base64*\"/></CustOpts></PostAuth>";
        assertEquals(101, new AuthResponseParser().parse(request));
        assertFalse(AppConstants.isPrintPending);
    }
}
