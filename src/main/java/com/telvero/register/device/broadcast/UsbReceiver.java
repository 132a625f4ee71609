/*
 * Reacts to USB attach and detach broadcasts by updating static device state in AppConstants and
 * AppUtils, writing status flags to RdPreferences, and starting or stopping RegistrationService.
 * On attach, it refreshes the device list, releases any open connection and checks the USB device.
 * It then requires every listed permission before it records the connection and starts the
 * service. On detach, it stops the service, clears the cached devices and every ready flag, and
 * records the disconnect. Configuration and the permission list are set up at the start of each
 * broadcast, before the action is examined.
 */
package com.telvero.register.device.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.support.v4.content.ContextCompat;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.PermissionHelper;
import app.dallavan.xml.RdPreferences;

import com.telvero.register.device.service.RegistrationService;

public class UsbReceiver extends BroadcastReceiver {

    public UsbManager usbManager;
    public PermissionHelper permissionChecker;
    public RdPreferences statusPreferences;


    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.initConfig(true, context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        try {
            // The static list is filled with the full permission list only while it is still null,
            // so the first broadcast in the process sets it and later broadcasts reuse it.
            if (permissionChecker == null) permissionChecker = new PermissionHelper();
            if (PermissionHelper.deniedPermissions == null) {
                context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                PermissionHelper.deniedPermissions = PermissionHelper.permissions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Actions other than attach and detach match no case and do nothing.
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // The cached list is loaded only when it is empty. Detach clears it, so the first
                // attach after a detach reloads it.
                if (AppUtils.deviceList.isEmpty()) {
                    AppUtils.loadDevices(context, false);
                }

                // Any open connection is released before the newly attached device is handled.
                if (AppUtils.isConnectionActive()) {
                    try {
                        AppUtils.releaseDevice(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The status is set before the checks, so it reads Device Connected even when the
                // code returns early below.
                String deviceStatus = "Device Connected";
                AppConstants.deviceStatus = deviceStatus;

                // Returns with the attached and usb flags unchanged when the device check fails.
                if (!AppUtils.checkUsbDevice(usbManager, false)) return;
                AppConstants.deviceAttached = true;
                AppConstants.usbConnected = true;
                boolean hasPermission = false;
                // every listed permission must be granted before the service is started
                for (String permission : PermissionHelper.deniedPermissions) {
                    // Example: with three permissions where the second is denied, the loop returns
                    // after two checks, so no preference is written and the service does not
                    // start.
                    hasPermission = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
                    if (!hasPermission) {
                        return;
                    }
                }

                // Each put is committed at once, so every flag is stored synchronously before the
                // service starts.
                statusPreferences = new RdPreferences(context);
                statusPreferences.editor.putBoolean("USING_ANOTHER_APP", false);
                statusPreferences.editor.commit();

                statusPreferences.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", true);
                statusPreferences.editor.commit();

                statusPreferences.editor.putString("RD_STATUS_FLAG", deviceStatus);
                statusPreferences.editor.commit();
                Intent launchIntent = new Intent(context, RegistrationService.class);
                context.startService(launchIntent);
                break;

            case UsbManager.ACTION_USB_DEVICE_DETACHED:

                // The service is looked up by its class name string, which has to match
                // RegistrationService's fully qualified name.
                if (AppUtils.isServiceRunning(context, "com.telvero.register.device.service.RegistrationService")) {
                    Intent stopServiceIntent = new Intent(context, RegistrationService.class);
                    context.stopService(stopServiceIntent);
                }
                AppUtils.deviceList.clear();
                AppUtils.deviceNames.clear();
                AppConstants.deviceReady = false;
                AppConstants.dallaVanReady = false;
                AppConstants.fingerReady = false;
                AppConstants.deviceAttached = false;
                AppConstants.usbConnected = false;
                // -1 marks the device state as disconnected for AppUtils.
                AppUtils.setDeviceState(-1, context);
                AppConstants.deviceStatus = "Device Not Connected";

                statusPreferences = new RdPreferences(context);
                statusPreferences.editor.putBoolean("USING_ANOTHER_APP", false);
                statusPreferences.editor.commit();

                statusPreferences.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", false);
                statusPreferences.editor.commit();

                // The preference text Device Disconnected differs from the Device Not Connected
                // text set in AppConstants, so readers of the two stores see different wording.
                statusPreferences.editor.putString("RD_STATUS_FLAG", "Device Disconnected");
                statusPreferences.editor.commit();
                break;
        }

    }

}
