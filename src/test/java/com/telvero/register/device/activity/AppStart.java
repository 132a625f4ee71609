/*
 * Prints the app's start for a reader instead of asserting on it. The run brings up ScannerStandIn
 * and a ManagementServer and points AppConstants.baseUrl at that server before the first activity
 * exists. It launches the manifest's launcher activity and dumps the visible text of its view tree
 * and the latest toast. It then presses button6 and runs the started RegistrationService by hand,
 * collecting "rd_service" broadcasts until one carries a status other than 108. LauncherTest
 * reuses launch and describe.
 */
package com.telvero.register.device.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dallavan.xml.AppConstants;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.service.RegistrationService;
import standin.idms.ManagementServer;
import standin.scanner.ScannerStandIn;

/**
 * The app's start under Robolectric, its host here: brings up the scanner and management-server
 * stand-ins, launches the launcher activity that the manifest names, prints what the screen shows,
 * then presses Start Service and prints the service's statuses. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Resolves the launcher activity through the manifest and brings it to the resumed state. */
    public static Activity launch() throws ClassNotFoundException {
        // Robolectric's application, so the package manager resolves against the app's own
        // manifest.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        // setup() then takes the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Appends the text of every visible text view and button under the view, in screen order. */
    public static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there and none of
        // its children are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextView subclasses, so they print too, tagged with their runtime class,
        // e.g. "[AppCompatButton] Start Service".
        if (view instanceof TextView) {
            out.append('[').append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, with children in index order, which gives the screen order the caller
            // relies on.
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        ScannerStandIn.attach(RuntimeEnvironment.getApplication());
        ManagementServer server = ManagementServer.start();
        AppConstants.baseUrl = server.baseUrl;
        Activity activity = launch();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")\n");
        describe(activity.getWindow().getDecorView(), screen);
        // Prints at most one toast, the latest one, and nothing if none was shown.
        for (Object toast : ShadowToast.shownToastCount() > 0 ? new Object[]{ShadowToast.getTextOfLatestToast()} : new Object[0]) {
            screen.append("toast: ").append(toast).append('\n');
        }
        List<String> statuses = new ArrayList<>();
        // The receiver is registered before the click so that no status broadcast is missed. A
        // broadcast without statusCode is recorded as -1.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("statusCode", -1) + " " + intent.getStringExtra("errorMessage"));
            }
        }, new IntentFilter("rd_service"));
        activity.findViewById(R.id.button6).performClick();
        // Under Robolectric performClick only records the service start, so the recorded intent is
        // used to create and start the service by hand.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(RegistrationService.class, started).create().startCommand(0, 1);
        // Up to 3000 rounds. allMatch is true on an empty list, so the loop keeps idling until the
        // first status that does not start with "108 " arrives.
        for (int i = 0; i < 3000 && statuses.stream().allMatch(s -> s.startsWith("108 ")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String status : statuses) screen.append("service status: ").append(status).append('\n');
        // The server is stopped before printing, so the output is the last thing the test does.
        server.stop();
        System.out.println(screen);
    }
}
