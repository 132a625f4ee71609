/*
 * Starts the JNI console MainActivity, which must toast hash-sign status 0 on creation. Clicking
 * btDohash and then btGetData must leave the signing success message and both decrypted replies in
 * the info TextView. The info text is read again after the second click because that click adds to
 * what the first one showed.
 */
package com.telvero.rdserivejni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The JNI console on the native stand-ins (stubs/native): every test here shares one sandbox. */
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
}
