/*
 * Stand-in for the Sixaxis pad, a USB device that can't be had here. It builds the pad as a real
 * UsbDevice, attaches it to Robolectric's UsbManager (whose connections answer the control
 * transfers), and gives the pad's stick as a joystick InputDevice that sends ACTION_MOVE.
 */
package pad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;
import android.view.MotionEvent;

public final class SixaxisPad {
    public static final int VENDOR_ID = 0x054c;
    public static final int PRODUCT_ID = 0x268;
    public static final int INTERRUPT = 0x03;

    private SixaxisPad() {
    }

    /** The pad: one HID interface (id 0) with the interrupt endpoints 0x02 OUT and 0x81 IN. */
    public static UsbDevice device() {
        return device(VENDOR_ID, PRODUCT_ID, hid(0, new UsbEndpoint(0x02, INTERRUPT, 64, 1),
                                                    new UsbEndpoint(0x81, INTERRUPT, 64, 1)));
    }

    public static UsbDevice device(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                null, "Sixaxis", "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** A HID interface with the given endpoints. */
    public static UsbInterface hid(int id, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, 3, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Plugs the device in, with the permission already granted, and returns it. */
    public static UsbDevice attach(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The pad's stick: a joystick with the given number of axes (the pad has six). */
    public static InputDevice stick(int axes) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(1).setName("Sixaxis")
                .setVendorId(VENDOR_ID).setProductId(PRODUCT_ID).setSources(InputDevice.SOURCE_JOYSTICK);
        for (int axis = 0; axis < axes; axis++) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        }
        return builder.build();
    }

    /** A stick movement from the given input device. */
    public static MotionEvent move(InputDevice stick) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0);
        event.setSource(InputDevice.SOURCE_JOYSTICK);
        shadowOf(event).setDevice(stick);
        return event;
    }
}
