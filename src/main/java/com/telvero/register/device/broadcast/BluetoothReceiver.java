/*
 * Receives Bluetooth broadcasts for adapter state, scan mode, device discovery and bond state
 * changes. For each one it reads the matching extra from the intent; nothing it reads is stored or
 * passed on.
 */
package com.telvero.register.device.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        final String action = intent.getAction();

        // BluetoothAdapter.ERROR is the value returned when the intent carries no state extra.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
        }

        if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
            final int connectionState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
        }

        // The first two checks are separate ifs, but the action strings are distinct, so at most
        // one branch runs per broadcast.
        if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            device.getName();
            device.getAddress();
        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            device.getBondState();
            device.getBondState();
            device.getBondState();
        }
    }
}
