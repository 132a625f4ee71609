/*
 * Launches the manifest's launcher through AppStart.launch, checks that it is MainActivity, and
 * checks that each of the six console labels appears as a whole line in AppStart.describe's dump.
 * Either Button or AppCompatButton is accepted as the tag, so the check holds whichever class the
 * layout inflates.
 */
package com.telvero.register.device.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherFromTheManifestShowsTheConsoleButtons() throws Exception {
        Activity activity = AppStart.launch();
        assertEquals(MainActivity.class, activity.getClass());
        StringBuilder screen = new StringBuilder();
        AppStart.describe(activity.getWindow().getDecorView(), screen);
        for (String button : new String[]{"Status", "Delete Keys", "Info", "Capture", "Start Service", "Key Rotation"}) {
            assertTrue(screen.toString(), screen.toString().contains("[Button] " + button + "\n") || screen.toString().contains("[AppCompatButton] " + button + "\n"));
        }
    }
}
