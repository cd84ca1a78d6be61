/*
 * Drives the app's USB flow from its activity. The start button's listener asks for permission,
 * and the broadcast receiver calls openDevice once permission is granted. openDevice opens the
 * device and runs the start-up sequence when the vendor and product IDs match, then closes the
 * connections again. The listener resets initialized, motionDetected and sixaxisDevice on each
 * accepted click, and the motion and key handlers read them.
 */
package com.belvotor.sixaxis;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Main activity: looks for an attached Sixaxis and sends it the initial commands.
 */
public class Launcher extends Activity {
    // App context
    private Context               context;

    private UsbEventReceiver      receiver;
    private DeviceInitializer     initializer;

    boolean                       initialized;
    boolean                       motionDetected;
    UsbDevice                     sixaxisDevice;

    /**
     * Time of the last accepted click in milliseconds, set by the start button's listener to
     * enforce its three-second interval.
     */
    long                          lastClickTime;

    /**
     * Constructor.
     */
    public Launcher() {
        context = this;

        initialized = false;
        motionDetected = false;
        sixaxisDevice = null;

        lastClickTime = 0;
    }

    /**
     * Open a connection with a device specified by devInfo
     * 
     * @param devInfo A UsbDevice object.
     */
    final void openDevice(UsbDevice devInfo) {
        boolean openOk = false;

        if (devInfo != null) {
            // For the understanding of developers,
            // format a string representing ID of the target device
            initializer.deviceInfo =
                "vid:" + devInfo.getVendorId() + " pid:" + devInfo.getProductId();

            // Returns false unless the first one or two interfaces give one interrupt IN and one
            // interrupt OUT endpoint and every needed connection opens.
            openOk = initializer.openDevice(this, devInfo);

            if (openOk == false) {
                Toast.makeText(this, "Cannot open device", Toast.LENGTH_SHORT).show();
            }
            else {
                // Send the initial commands if it is a Sixaxis.
                // See DeviceInitializer class for more information
                if (devInfo.getVendorId() == 0x054c && devInfo.getProductId() == 0x268) {
                    // The device is kept only after a successful sequence, so a later button 1
                    // press can reopen it.
                    initialized = initializer.initialize();
                    if (initialized == true) {
                        sixaxisDevice = devInfo;
                    }
                }

                // Runs whether or not the sequence succeeded, so nothing stays claimed between
                // calls. A device with other IDs is opened and closed without any transfer.
                initializer.close();
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializer = new DeviceInitializer();
        receiver = new UsbEventReceiver(this);
        receiver.register(this);

        setContentView(R.layout.main);

        View startButton = findViewById(R.id.start);
        startButton.setOnClickListener(new PermissionRequestListener(this, this));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Called when the activity is destroyed. */
    @Override
    public void onDestroy() {
        // close checks each field for null, so it may run when nothing is open.
        initializer.close();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                InputDevice dev = event.getDevice();
                // The event counts only if its device has all bits of both source masks and at
                // least six motion ranges, after a successful initialization.
                if (dev != null && (dev.getSources() &
                                        (InputDevice.SOURCE_JOYSTICK |
                                         InputDevice.SOURCE_CLASS_JOYSTICK)) ==
                                        (InputDevice.SOURCE_JOYSTICK |
                                         InputDevice.SOURCE_CLASS_JOYSTICK)) {
                    if (dev.getMotionRanges().size() >= 6 &&
                        initialized == true && motionDetected == false) {
                        Toast.makeText(this, "Joystick motion detected", Toast.LENGTH_SHORT).show();
                        motionDetected = true;
                    }
                }
                break;
        }

        // Always false, so the event still reaches the default handling.
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean used = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_1:
                // Until motion is seen after initialization, button 1 reruns openDevice on the
                // stored device. Otherwise the break is skipped and control falls into default.
                if (initialized == true && motionDetected == false) {
                    openDevice(sixaxisDevice);
                    used = true;
                    break;
                }
                // fall through
            default:
                used = super.onKeyDown(keyCode, event);
                break;
        }

        return used;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean used = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_1:
                // Consumes the key up that matches a consumed key down.
                if (initialized == true && motionDetected == false) {
                    used = true;
                    break;
                }
                // fall through
            default:
                used = super.onKeyUp(keyCode, event);
                break;
        }

        return used;
    }
};
