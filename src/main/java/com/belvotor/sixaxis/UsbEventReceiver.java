package com.belvotor.sixaxis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

/** Receives broadcast when a supported device is attached, detached or
 *  requested permission to access, etc.
 */
final class UsbEventReceiver extends BroadcastReceiver {
    // The main app
    private Launcher        launcher;

    // Broadcast listener
    private IntentFilter  filter;

    /**
     * Constructor.
     *
     * @param context  Main app context.
     */
    UsbEventReceiver(Launcher context) {
        launcher = context;
    }

    /**
     * Registers the broadcast receiver so it can start listening for intents.
     *
     * @param appContext  App context.
     */
    protected final void register(Context appContext) {
        // When a USB device is attached,
        // the broadcast, with an intent,
        // will be sent out by the system
        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Custom action; must match the Intent given to requestPermission in
        // PermissionRequestListener.
        filter.addAction("com.belvotor.sixaxis.USB_PERMISSION");

        // register this class with the filters on
        appContext.registerReceiver(this, filter);
    }

    /** this is called when Intents occur to which we have registered */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.belvotor.sixaxis.USB_PERMISSION".equals(action)) {
            synchronized (this) {
                // A missing extra counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // The user granted access: open the device and initialize it
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    launcher.openDevice(usbDevice);
                }
                else {
                    Toast.makeText(context, "Denied by user", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Nothing to do
        }
        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // Nothing to do
        }
    }
}
