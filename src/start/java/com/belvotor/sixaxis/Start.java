package com.belvotor.sixaxis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pad.SixaxisPad;

/**
 * The start: Launcher run under Robolectric as Android starts it, with the stand-in pad attached.
 * It does the system's and the user's part, prints what the app shows, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int toasts;

    @Test
    public void run() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        UsbDevice pad = SixaxisPad.attach(launcher, SixaxisPad.device());
        step("Start clicked");
        launcher.findViewById(R.id.start).performClick();
        step("USB access allowed");
        launcher.sendBroadcast(new Intent("com.belvotor.sixaxis.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, pad)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(getMainLooper()).idle();
        System.out.println("Pad started: " + launcher.initialized);
        step("Stick moved");
        launcher.dispatchGenericMotionEvent(SixaxisPad.move(SixaxisPad.stick(6)));
        step(null);
    }

    /** Prints the toast the previous step showed, if any, then the next step's name. */
    private void step(String next) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (next != null) {
            System.out.println(next);
        }
    }
}
