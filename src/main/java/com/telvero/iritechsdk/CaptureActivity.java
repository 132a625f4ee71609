/*
 * Activity that only shows capture_layout; it holds no logic of its own.
 */
package com.telvero.iritechsdk;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_layout);
    }
}
