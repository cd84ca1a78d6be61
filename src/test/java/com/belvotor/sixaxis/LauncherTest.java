/*
 * Checks the Launcher activity under Robolectric by driving it as the system and the user would:
 * clicking the start button, sending USB permission broadcasts, sending joystick motion and key
 * events, and running the lifecycle. Each test then checks the shown toasts and the launcher
 * fields initialized, motionDetected, lastClickTime and sixaxisDevice. Pads come from SixaxisPad
 * and are attached through the shadow UsbManager with permission already granted.
 * DeviceInitializer is also run on its own against a recording connection, to fix the exact
 * control transfers it sends and where it stops.
 */
package com.belvotor.sixaxis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pad.SixaxisPad;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Must equal the action the launcher registers its receiver for; the start-up test checks that
     * exactly one receiver matches it.
     */
    private static final String USB_PERMISSION = "com.belvotor.sixaxis.USB_PERMISSION";

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already taken
     * through setup (create, start, resume).
     */
    private final ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
    private final Launcher launcher = controller.get();

    /**
     * Opens the default pad directly, without the button or a permission broadcast, and asserts
     * the start worked so later steps begin from a started pad.
     */
    private void started() {
        launcher.openDevice(SixaxisPad.attach(launcher, SixaxisPad.device()));
        assertTrue(launcher.initialized);
    }

    /**
     * The receiver runs on the main looper, so idling it delivers the broadcast before the caller
     * asserts anything.
     */
    private void answer(Intent intent) {
        launcher.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Keeps the pad's vendor and product ids and a single interface with id 0, so only the
     * endpoints vary.
     */
    private static UsbDevice sixaxisWith(UsbEndpoint... endpoints) {
        return SixaxisPad.device(SixaxisPad.VENDOR_ID, SixaxisPad.PRODUCT_ID, SixaxisPad.hid(0, endpoints));
    }

    /** A connection that notes each control transfer (its data too when sent) and gives answer's result. */
    private static UsbDeviceConnection recorder(List<String> sent, IntBinaryOperator answer) {
        // controlTransfer is overridden, so the null argument is never used for a transfer. Each
        // line holds type and value in hex and request, index and length in decimal. Data bytes
        // are added only for type 0x21 sends, so a read of value 0x3f5 with length 8 records as
        // "a1 1 3f5 0 8".
        return new UsbDeviceConnection(null) {
            @Override
            public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
                StringBuilder line = new StringBuilder(String.format("%x %d %x %d %d ", type, request, value, index, length));
                for (int i = 0; type == 0x21 && i < length; i++) {
                    line.append(String.format("%02x", buffer[i]));
                }
                sent.add(line.toString().trim());
                // Returning length reports a full transfer, while 0 or -1 let a test make one
                // transfer short or failed.
                return answer.applyAsInt(value, length);
            }
        };
    }

    /**
     * The direction comes from bit 0x80 of the address: 0x81 is IN and 0x02 is OUT.
     */
    private static UsbEndpoint endpoint(int address) {
        return new UsbEndpoint(address, SixaxisPad.INTERRUPT, 64, 1);
    }

    // Start-up
    @Test
    public void startShowsButtonRegistersReceiverAndGoesFullScreen() {
        // After setup, the start button holds a PermissionRequestListener, each of the three
        // actions has exactly one receiver, and the window is full screen.
        assertTrue(shadowOf((View) launcher.findViewById(R.id.start)).getOnClickListener() instanceof PermissionRequestListener);
        for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED, USB_PERMISSION}) {
            assertEquals(1, shadowOf(launcher.getApplication()).getReceiversForIntent(new Intent(action)).size());
        }
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    // Start button: permission request
    @Test
    public void startButtonRequestsPermissionForTheAttachedPad() {
        // initialized is set first to show that a click clears it; FLAG_NO_CREATE returns a
        // PendingIntent only if the click already created one for the permission action.
        SixaxisPad.attach(launcher, SixaxisPad.device());
        launcher.initialized = true;
        launcher.findViewById(R.id.start).performClick();
        assertFalse(launcher.initialized);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNotNull(PendingIntent.getBroadcast(launcher, 0, new Intent(USB_PERMISSION), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void clickTooSoonAfterTheLastAcceptedOneIsIgnored() {
        // The first click toasts because no pad is attached, and the immediate second click is
        // dropped; moving lastClickTime back 3001 ms lets the third click through.
        launcher.findViewById(R.id.start).performClick();
        launcher.findViewById(R.id.start).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        launcher.lastClickTime -= 3001;
        launcher.findViewById(R.id.start).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void noSixaxisBeforeANullEntry() {
        // A device with other ids is not taken as the pad, which gives the "No Sixaxis detected"
        // toast.
        SixaxisPad.attach(launcher, SixaxisPad.device(0x046d, 0xc216, SixaxisPad.hid(0, endpoint(0x81), endpoint(0x02))));
        launcher.findViewById(R.id.start).performClick();
        assertEquals("No Sixaxis detected", ShadowToast.getTextOfLatestToast());

        // LinkedHashMap keeps insertion order, so the null entry "a" comes before the real pad
        // under "b"; the expected toast shows the search ends at the null entry.
        HashMap<String, UsbDevice> devices = new LinkedHashMap<>();
        devices.put("a", null);
        devices.put("b", SixaxisPad.device());
        UsbManager usbManager = new UsbManager(launcher, null) {
            @Override
            public HashMap<String, UsbDevice> getDeviceList() {
                return devices;
            }
        };
        Context context = new ContextWrapper(launcher) {
            @Override
            public Object getSystemService(String name) {
                return Context.USB_SERVICE.equals(name) ? usbManager : super.getSystemService(name);
            }
        };
        // Clearing lastClickTime keeps this click outside the window of the earlier one.
        launcher.lastClickTime = 0;
        new PermissionRequestListener(launcher, context).onClick(null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No Sixaxis detected", ShadowToast.getTextOfLatestToast());
    }

    // Permission answer: open the pad and send the start-up transfers
    @Test
    public void grantedPermissionOpensAndStartsThePad() {
        UsbDevice pad = SixaxisPad.attach(launcher, SixaxisPad.device());
        // A granted answer opens the pad, stores it as sixaxisDevice and starts it without any
        // toast.
        answer(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, pad)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(launcher.initialized);
        assertSame(pad, launcher.sixaxisDevice);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deniedOrMissingGrantIsADenial() {
        UsbDevice pad = SixaxisPad.attach(launcher, SixaxisPad.device());
        answer(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, pad)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // No grant extra counts as false, so both answers toast "Denied by user".
        answer(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, pad));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Denied by user", ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.initialized);
    }

    @Test
    public void initializerSendsFourTransfersAndStopsAtAFailure() {
        List<String> sent = new ArrayList<>();
        DeviceInitializer initializer = new DeviceInitializer();
        // Both connections share one recorder, so all transfers land in one list in the order
        // sent. The report totals 48 bytes: 9 zeros, 02, four times ff27101032 (20 bytes) and 18
        // zeros.
        initializer.primaryConnection = initializer.secondaryConnection = recorder(sent, (value, length) -> length);
        initializer.primaryInterface = initializer.secondaryInterface = SixaxisPad.hid(0);
        assertTrue(initializer.initialize());
        String report = "21 9 201 0 48 " + "00".repeat(9) + "02" + "ff27101032".repeat(4) + "00".repeat(18);
        assertEquals(Arrays.asList("a1 1 3f5 0 8", "a1 1 3f2 0 17", report, "21 9 3f4 0 4 420c0000"), sent);

        sent.clear();
        // A zero answer to the 0x3f5 read means the 0x3f2 read is never sent, but the output
        // report still goes out. Its -1 then stops the run before 0x3f4, and initialize returns
        // false.
        initializer.primaryConnection = initializer.secondaryConnection =
                recorder(sent, (value, length) -> value == 0x3f5 ? 0 : value == 0x201 ? -1 : length);
        assertFalse(initializer.initialize());
        assertEquals(Arrays.asList("a1 1 3f5 0 8", report), sent);
    }

    @Test
    public void openDeviceTakesTwoInterfacesAndRefusesWithoutAnInterruptPair() {
        DeviceInitializer handle = new DeviceInitializer();
        // With IN on interface 0 and OUT on interface 1, both interfaces are claimed, 0 as primary
        // and 1 as secondary; close then clears primaryConnection.
        UsbDevice twoInterfaces = SixaxisPad.device(SixaxisPad.VENDOR_ID, SixaxisPad.PRODUCT_ID,
                SixaxisPad.hid(0, endpoint(0x81)), SixaxisPad.hid(1, endpoint(0x02)));
        assertTrue(handle.openDevice(launcher, twoInterfaces));
        assertEquals(0, handle.primaryInterface.getId());
        assertEquals(1, handle.secondaryInterface.getId());
        handle.close();
        assertNull(handle.primaryConnection);

        // Two INs, two OUTs, and an IN endpoint of type 0x02 rather than interrupt each fail with
        // one toast apiece.
        launcher.openDevice(sixaxisWith(endpoint(0x81), endpoint(0x82)));
        launcher.openDevice(sixaxisWith(endpoint(0x01), endpoint(0x02)));
        launcher.openDevice(sixaxisWith(new UsbEndpoint(0x81, 0x02, 64, 0), endpoint(0x02)));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Cannot open device", ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.initialized);

        // A null device is ignored without a toast.
        launcher.openDevice(null);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void otherDeviceIsOpenedButNotStarted() {
        // Each device matches only one of the two pad ids, so neither is started or stored, and
        // neither shows a toast.
        launcher.openDevice(SixaxisPad.device(0x054c, 0x5c4, SixaxisPad.hid(0, endpoint(0x81), endpoint(0x02))));
        launcher.openDevice(SixaxisPad.device(0x046d, 0x268, SixaxisPad.hid(0, endpoint(0x81), endpoint(0x02))));
        assertFalse(launcher.initialized);
        assertNull(launcher.sixaxisDevice);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // First joystick motion
    @Test
    public void firstJoystickMotionShowsAToastOnce() {
        started();
        // The launcher does not consume the motion, and of two events only the first toasts.
        assertFalse(launcher.onGenericMotionEvent(SixaxisPad.move(SixaxisPad.stick(6))));
        launcher.dispatchGenericMotionEvent(SixaxisPad.move(SixaxisPad.stick(6)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Joystick motion detected", ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.motionDetected);
    }

    @Test
    public void motionBeforeAStartOrWithFewerAxesShowsNothing() {
        // Motion before a start, or from a stick with five axes, shows no toast.
        launcher.onGenericMotionEvent(SixaxisPad.move(SixaxisPad.stick(6)));
        started();
        launcher.onGenericMotionEvent(SixaxisPad.move(SixaxisPad.stick(5)));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(launcher.motionDetected);
    }

    // Button 1
    @Test
    public void buttonOneSendsTheStartAgainToTheStoredPad() {
        started();
        // The stored pad now offers no interrupt pair, so the repeated start shows the open failing.
        launcher.sixaxisDevice = sixaxisWith(endpoint(0x81), endpoint(0x82));
        // Before any motion, both the press and the release of button 1 are consumed.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1)));
        assertTrue(launcher.onKeyUp(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1)));
        assertEquals("Cannot open device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonOneGoesToTheDefaultOnceMotionWasSeen() {
        started();
        launcher.motionDetected = true;
        // Once motion was seen, button 1 is no longer consumed and nothing is shown.
        assertFalse(launcher.onKeyDown(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1)));
        assertFalse(launcher.onKeyUp(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1)));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // Close
    @Test
    public void closeUnregistersTheReceiver() {
        started();
        // Destroying the activity leaves no receiver for the permission action.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(launcher.getApplication()).getReceiversForIntent(new Intent(USB_PERMISSION)).isEmpty());
    }
}
