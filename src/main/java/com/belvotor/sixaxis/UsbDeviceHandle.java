package com.belvotor.sixaxis;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Opens and closes the USB connections and interfaces of a device.
 */
public class UsbDeviceHandle {
    // Device information to display
    public String               deviceInfo;

	// True when both endpoints are on the first interface; the
	// secondary connection is then the same as the primary one.
	private boolean              singleInterface;
	UsbDeviceConnection          primaryConnection;
	UsbDeviceConnection          secondaryConnection;

	UsbInterface                 primaryInterface;
	UsbInterface                 secondaryInterface;
    private UsbEndpoint          inEndpoint;
    private UsbEndpoint          outEndpoint;

	public UsbDeviceHandle() {
		deviceInfo = null;
		singleInterface = false;

		primaryConnection = null;
		secondaryConnection = null;

		primaryInterface = null;
		secondaryInterface = null;
		inEndpoint = null;
		outEndpoint = null;
	}
	
	/**
	 * Fixed 5000 ms timeout; returns the byte count, or a negative value on failure.
	 */
	protected static int controlTransfer(UsbDeviceConnection connection, int requestType, int request, int value, int index, byte[] buffer, int length) {
	    return connection.controlTransfer(requestType, request, value, index, buffer, length, 5000);
	}

	/**
	 * Open a USB-attached device.
	 */
	public final boolean openDevice(Context context, UsbDevice device) {
		boolean ok = false;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Interface 0 must exist; interface 1 must too when interface 0 does not have exactly two
        // endpoints.
        UsbInterface usbIf = device.getInterface(0);
        UsbInterface secondIf;

		UsbEndpoint epCtrl;
		UsbEndpoint epIntr;

		// Two endpoints on the first interface: use only that interface.
		// Otherwise take the first endpoint of each of the first two interfaces.
		if (usbIf.getEndpointCount() == 2) {
		    singleInterface = true;
		} else {
		    singleInterface = false;
		}

		if (singleInterface) {
		    if (usbIf.getEndpointCount() == 2) {
		        epCtrl = usbIf.getEndpoint(0);
		        epIntr = usbIf.getEndpoint(1);
		    } else {
		        epCtrl = null;
		        epIntr = null;
		    }
		    secondIf = usbIf;
		} else {
		    secondIf = device.getInterface(1);
		    epCtrl = usbIf.getEndpoint(0);
		    epIntr = secondIf.getEndpoint(0);
		}

		if (epCtrl != null && epIntr != null) {
		    UsbEndpoint epIn;

		    // Sort the interrupt endpoints into IN and OUT;
		    // epCtrl keeps an OUT endpoint, if any
		    if (epCtrl.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
	            if (epCtrl.getDirection() == UsbConstants.USB_DIR_IN) {
	                epIn = epCtrl;
	                epCtrl = null;
	            }
	            else if (epCtrl.getDirection() == UsbConstants.USB_DIR_OUT) {
	                epIn = null;
	            }
	            else {
	                epCtrl = null;
	                epIn = null;
	            }
		    }
		    else {
		        epCtrl = null;
		        epIn = null;
		    }

		    // epIntr ends up holding the OUT endpoint
            if (epIntr.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (epIntr.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = epIntr;
                    epIntr = epCtrl;
                }
                else if (epIntr.getDirection() != UsbConstants.USB_DIR_OUT) {
                    epIntr = epCtrl;
                }
            }
            else {
                epIntr = epCtrl;
            }

            // Connections are opened only when both an interrupt IN and an interrupt OUT endpoint
            // were found.
            if (epIn != null && epIntr != null) {
    			UsbDeviceConnection connection = usbManager.openDevice(device);
    			if (connection != null) {
    			    // force=true disconnects a kernel driver from the interface if necessary.
    			    connection.claimInterface(usbIf, true);
    			}

    			UsbDeviceConnection connection2;
    			if (singleInterface) {
    			    // The same as the first one
    			    connection2 = connection;
    			}
    			else {
                    connection2 = usbManager.openDevice(device);
                    if (connection2 != null) {
                        connection2.claimInterface(secondIf, true);
                    }
    			}

                // Fields change only when both connections opened; otherwise they keep their
                // earlier values, ok stays false and a connection that did open is closed.
                if (connection != null && connection2 != null) {
                    primaryConnection = connection;
                    secondaryConnection = connection2;
                    primaryInterface = usbIf;
                    secondaryInterface = secondIf;
                    inEndpoint = epIn;
                    outEndpoint = epIntr;
                    ok = true;
                }
                else {
                    if (connection != null) {
                        connection.releaseInterface(usbIf);
                        connection.close();
                    }
                    if (connection2 != null) {
                        connection2.releaseInterface(secondIf);
                        connection2.close();
                    }
                }
            }
		}

		return ok;
	}

	/**
	 * Detach a USB-attached device.
	 */
	public final void close() {
		if (primaryConnection != null) {
			if (primaryInterface != null) {
				primaryConnection.releaseInterface(primaryInterface);
			}
			primaryConnection.close();
		}

		if (secondaryConnection != null) {
			if (secondaryInterface != null) {
				secondaryConnection.releaseInterface(secondaryInterface);
			}
			secondaryConnection.close();
		}

		// Cleared so that a repeated close() releases and closes nothing.
		primaryInterface = null;
        secondaryInterface = null;

		primaryConnection = null;
		secondaryConnection = null;
	}
}
