package com.telvero.register.device.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.scanner.ScannerStandIn;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity that the
 * manifest names and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Resolves the launcher activity through the manifest and brings it to the resumed state. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Appends the text of every visible text view and button under the view, in screen order. */
    public static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            out.append('[').append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        ScannerStandIn.attach(RuntimeEnvironment.getApplication());
        Activity activity = launch();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")\n");
        describe(activity.getWindow().getDecorView(), screen);
        for (Object toast : ShadowToast.shownToastCount() > 0 ? new Object[]{ShadowToast.getTextOfLatestToast()} : new Object[0]) {
            screen.append("toast: ").append(toast).append('\n');
        }
        System.out.println(screen);
    }
}
