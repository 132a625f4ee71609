/*
 * Activity that only shows matching_layout; it holds no logic of its own.
 */
package com.telvero.iritechsdk;

import android.app.Activity;
import android.os.Bundle;

public class MatchingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matching_layout);
    }
}
