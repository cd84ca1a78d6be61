package com.belvotor.sixaxis;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Requests permission to access an attached Sixaxis when the start button is clicked.
 */
final class PermissionRequestListener implements View.OnClickListener {
    private Launcher launcher;

    // App context
    private final Context context;

    /**
     * Constructor.
     *
     * @param launcher The main app.
     * @param context The main app context.
     */
    PermissionRequestListener(Launcher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // Ignore clicks that come too soon after the previous one
        long now = System.currentTimeMillis();
        boolean foundDevice = false;
        // Example: a click 2500 ms after the last accepted one is ignored, one at 3001 ms passes;
        // lastClickTime starts at 0, so the first click passes.
        final int MIN_CLICK_INTERVAL = 3000;
        if ((now - launcher.lastClickTime) > MIN_CLICK_INTERVAL) {
            // Cleared so a new permission result and a new first-motion toast are needed.
            launcher.motionDetected = false;
            launcher.initialized = false;
            launcher.sixaxisDevice = null;

            // Get USB device manager
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

                Iterator<UsbDevice> iterator = deviceList.values().iterator();
                UsbDevice device;

                // Look for the first Sixaxis; stop at a null entry
                while (iterator.hasNext()) {
                    device = iterator.next();
                    if (device != null) {
                        // Request permission to access the device
                        if (device.getVendorId() == 0x054c && device.getProductId() == 0x268) {
                            // The answer comes back as the USB_PERMISSION broadcast handled by
                            // UsbEventReceiver.
                            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent("com.belvotor.sixaxis.USB_PERMISSION"), 0));
                            foundDevice = true;
                            break;
                        }
                    }
                    else {
                        // A null entry ends the search, even if a matching device might follow it.
                        break;
                    }
                }
            }

            if (foundDevice == false) {
                Toast.makeText(context, "No Sixaxis detected", Toast.LENGTH_LONG).show();
            }

            // Only accepted clicks update the time, so the interval counts from the last accepted
            // click.
            launcher.lastClickTime = now;
        } // if
    } // onClick()
};
