/*
 * Another dialog button listener in the activity package, with one onClick callback method.
 */
package com.telvero.register.device.activity;

import android.content.DialogInterface;

public class RDActivity$14 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw null;
    }
}
