/*
 * Screen that lets the user pick a Bluetooth device and hands its MAC back to the caller through a
 * result Intent. onCreate fetches the adapter, registers one receiver for five broadcasts, starts
 * discovery or asks for Bluetooth to be enabled, and fills the paired and discovered lists.
 * Tapping a paired device finishes at once with RESULT_OK. Tapping a discovered device starts
 * bonding, and the receiver finishes with RESULT_OK once the bond for selectedMac completes. The
 * click handlers write selectedMac, and the receiver and finishWithResult read it. Cancel, or
 * refusing to enable Bluetooth, finishes with RESULT_CANCELED and code 101.
 */
package com.telvero.register.device.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telvero.iris.register.device.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class BTDiscoverActivity extends AppCompatActivity {

    public BluetoothAdapter bluetoothAdapter;
    public ArrayAdapter<String> pairedAdapter, discoveredAdapter;
    public ListView discoveredList;
    public ListView pairedList;

    /**
     * The list click handlers write this, and it is returned under "mac"; the bond receiver
     * compares incoming bond events against it.
     */
    public String selectedMac = "";
    public BluetoothDevice selectedDevice;

    public BroadcastReceiver bluetoothReceiver;

    public AlertDialog.Builder dialogBuilder;
    public String action;
    public Toolbar toolbar;
    public Button refreshButton;
    public Button cancelButton;
    /**
     * Used as the title of the dialog shown when the user refuses to enable Bluetooth.
     */
    public String failureTitle = "Failed";
    public CheckBox retainCheckBox;

    public BTDiscoverActivity() {
        new Handler();
    }

    /**
     * When Bluetooth is off, this asks the system to enable it with request code 1, which
     * onActivityResult matches. Discovery itself starts there, or on the STATE_ON broadcast.
     */
    public final void startDiscovery() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 1);
        } else {
            // Discovery runs in the background and reports each device as an ACTION_FOUND
            // broadcast to the receiver.
            bluetoothAdapter.startDiscovery();
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1, the enable request, is handled; any other code is ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startDiscovery();
            } else {
                String dtitle = failureTitle;
                String dmessage = "Application required bluetooth connection to communicate the FP device. Please enable the bluetooth connection in your device";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle((dtitle == null) ? "" : dtitle);
                builder.setMessage(dmessage);
                // The dialog cannot be dismissed, so the user must pick Enable or Cancel.
                builder.setCancelable(false);
                dialogBuilder = builder;
                dialogBuilder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // With Bluetooth still off, this sends a fresh enable request, so a second
                        // refusal shows this dialog again.
                        startDiscovery();

                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        finishWithResult(RESULT_CANCELED, 101, "User denied the bluetooth connection");
                    }
                });

                dialogBuilder.show();
            }
        }
    }


    /**
     * Packs the status code, message, retain-checkbox state and selected MAC into the result and
     * closes the screen. retainCheckBox must already be set, because it is read here.
     */
    public final void finishWithResult(int resultcode, int status, String message) {
        Intent resultintent = new Intent();
        resultintent.putExtra("statusCode", status);
        resultintent.putExtra("statusMessage", message);
        resultintent.putExtra("retainconnection", retainCheckBox.isChecked());
        resultintent.putExtra("mac", selectedMac);
        setResult(resultcode, resultintent);
        finish();
    }

    /**
     * Rebuilds the paired list from the bonded devices, one "name\naddress" entry each. The click
     * handlers take the address after the last newline, so it must stay last. With no bonded
     * devices the adapter is not replaced, and the old entries stay.
     */
    public final void loadPairedDevices() {
        BluetoothDevice dev = null;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        ArrayList<String> list = new ArrayList<String>();
        if (pairedDevices.size() != 0) {
            for (BluetoothDevice bt : pairedDevices) {

                dev = bt;
                // A device with no name shows as "null", because string concatenation turns a null
                // into that text.
                list.add(dev.getName() + "\n" + dev.getAddress());
            }

            pairedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
            pairedList.setAdapter(pairedAdapter);
            fitListViewHeight(pairedList);
        }


    }

    /**
     * Sizes the list to the sum of its measured rows plus dividers, so every row shows at full
     * height. It does nothing when the list has no adapter.
     */
    public static void fitListViewHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        // An UNSPECIFIED spec lets each row take its natural width; the size passed with it is not
        // binding.
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row view for each
            // measurement.
            View item = adapter.getView(i, null, list);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        int dividerHeight = list.getDividerHeight();
        // n rows have n-1 dividers. Example: 3 rows of 48 px with a 2 px divider give 148 px. An
        // empty adapter gives 0.
        params.height = height + Math.max(adapter.getCount() - 1, 0) * dividerHeight;

        list.setLayoutParams(params);
        list.requestLayout();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_paired_unpaired);
        // The checkbox is looked up before the adapter check, because finishWithResult reads it on
        // the no-Bluetooth path.
        retainCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Bluetooth device");

        refreshButton = (Button) findViewById(R.id.refresh);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // finish() does not stop onCreate, so it returns here: the code below needs the adapter.
        if (bluetoothAdapter == null) {
            finishWithResult(RESULT_CANCELED, 100, "This device could not support bluetooth");
            return;
        }

        bluetoothReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {

                action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices that are already bonded are skipped here, because the paired list
                    // shows them.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                        discoveredAdapter.add(device.getName() + "\n" + device.getAddress());
                    }

                }
                // When discovery is Started
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Clearing on each start stops a rescan from adding duplicate entries.
                    discoveredAdapter.clear();
                }
                // When discovery is finished
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Puts back the label that the refresh button changes to "Stop".
                    refreshButton.setText("Scan");
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Once Bluetooth turns on, for example after the enable request, the paired
                    // list is reloaded and a scan starts.
                    if (state == BluetoothAdapter.STATE_ON) {
                        loadPairedDevices();
                        startDiscovery();
                    }

                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Pairing of the clicked device finishing closes the screen with success,
                    // returning its MAC.
                    if (state == BluetoothDevice.BOND_BONDED && device.getAddress().equals(selectedMac)) {
                        // The list is refreshed just before the screen closes with RESULT_OK and
                        // code 0.
                        loadPairedDevices();
                        startDiscovery();
                        finishWithResult(RESULT_OK, 0, "SUCCESS");

                    }
                }
            }
        };

        // ACTION_FOUND
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves all five actions; the registrations are balanced by the single
        // unregister in onDestroy.
        registerReceiver(bluetoothReceiver, filter);
        // ACTION_DISCOVERY_FINISHED
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, filter1);
        // ACTION_DISCOVERY_STARTED
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(bluetoothReceiver, filter2);
        // ACTION_STATE_CHANGED
        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter3);
        // ACTION_BOND_STATE_CHANGED
        IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter4);
        // Broadcasts reach the receiver on the main thread only after onCreate returns, so
        // discoveredAdapter, assigned below, exists before any event uses it.
        startDiscovery();


        discoveredList = (ListView) findViewById(R.id.listView2);
        pairedList = (ListView) findViewById(R.id.listView1);
        // A text view id of 0 makes the adapter treat the whole row layout as the TextView.
        discoveredAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 0);
        discoveredList.setAdapter(discoveredAdapter);
        discoveredAdapter.notifyDataSetChanged();
        fitListViewHeight(discoveredList);
        discoveredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String info = discoveredList.getItemAtPosition(position).toString();
                    info.substring(info.lastIndexOf("\n"));
                    // Example: for "Sensor\n00:11:22:33:44:55", k is 6, and the substring from 7
                    // yields the address.
                    int k = info.lastIndexOf("\n");
                    selectedMac = info.substring(k + 1, info.length());
                    selectedDevice = bluetoothAdapter.getRemoteDevice(selectedMac);
                    // createBond is called by reflection. Success only means pairing has started;
                    // completion arrives later as ACTION_BOND_STATE_CHANGED. On any exception the
                    // trace is printed and the screen stays open.
                    Method method = selectedDevice.getClass().getMethod("createBond");
                    boolean returnValue = (Boolean) method.invoke(selectedDevice);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadPairedDevices();

        pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String info = pairedList.getItemAtPosition(position).toString();
                    info.substring(info.lastIndexOf("\n"));
                    int k = info.lastIndexOf("\n");
                    selectedMac = info.substring(k + 1, info.length());
                    Toast.makeText(getApplicationContext(), "mac is :" + selectedMac, Toast.LENGTH_LONG).show();
                    // A device that is already paired is returned at once, without bonding or
                    // waiting for a broadcast.
                    finishWithResult(RESULT_OK, 0, "SUCCESS");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        refreshButton = (Button) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean flag = retainCheckBox.isChecked();
                loadPairedDevices();
                startDiscovery();
                // The receiver changes this label back when discovery finishes; each click reloads
                // the paired list and starts discovery.
                refreshButton.setText("Stop");


            }
        });
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel reports a cancellation, as refusing to enable Bluetooth does.
                finishWithResult(RESULT_CANCELED, 101, "User denied the bluetooth connection");

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        MenuItem toggleservice = menu.findItem(R.id.bluetooth_switch);
        // The menu item shows the login_switch layout in place of a plain icon.
        toggleservice.setActionView(R.layout.login_switch);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // Registered once in onCreate, so released once here; scan and bond events still arrive
        // while the screen is hidden. None is registered when onCreate finished without Bluetooth.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }


        super.onDestroy();
    }
}
