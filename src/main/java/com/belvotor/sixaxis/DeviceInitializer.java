/*
 * Sends a fixed start-up sequence of USB HID class control requests to a device opened through the
 * inherited openDevice. The constructor builds the buffers and report IDs once. initialize then
 * issues two GET_REPORT reads on the primary connection and two SET_REPORT writes on the secondary
 * connection, and each step runs only if the previous one did not fail. The caller must open the
 * device before initialize and close it afterwards.
 */
package com.belvotor.sixaxis;

import android.hardware.usb.UsbDeviceConnection;

public final class DeviceInitializer extends UsbDeviceHandle {
    // Report data prepared in the constructor; not sent by initialize()
    private byte[]  initCommand;

    // Output report sent to the device
    private byte[]  outputReport;

    // Buffer for reads, also used for the last short command
    private byte[]  inputBuffer;

    // Report IDs set to the wValue field of the control requests
    private int readReportId;
    private int ledReportId;
    private int statusReportId;
    private int outputReportId;

    DeviceInitializer() {
        super();

        // Large enough for both reads, of 8 and 17 bytes, and for the 4-byte command written into
        // it later.
        inputBuffer = new byte[64];

        final int SIZE_PAIR = 8 + 40;
        initCommand = new byte[SIZE_PAIR];
        initCommand[0]   = (byte) 0xef;
        initCommand[1]   = 0x04;
        initCommand[3]   = 0x05;
        initCommand[4]   = 0x03;
        initCommand[5]   = 0x01;
        initCommand[6]   = (byte) 0xb0;
        initCommand[16]  = 0x02;
        initCommand[17]  = 0x74;
        initCommand[18]  = 0x02;
        initCommand[19]  = 0x71;
        initCommand[47]  = 0x04;

        outputReport = new byte[48];
        outputReport[9]   = 0x02;
        outputReport[10]  = (byte) 0xff;
        outputReport[11]  = 0x27;
        outputReport[12]  = 0x10;
        outputReport[13]  = 0x10;
        outputReport[14]  = 0x32;
        outputReport[15]  = (byte) 0xff;
        outputReport[16]  = 0x27;
        outputReport[17]  = 0x10;
        outputReport[18]  = 0x10;
        outputReport[19]  = 0x32;
        outputReport[20]  = (byte) 0xff;
        outputReport[21]  = 0x27;
        outputReport[22]  = 0x10;
        outputReport[23]  = 0x10;
        outputReport[24]  = 0x32;
        outputReport[25]  = (byte) 0xff;
        outputReport[26]  = 0x27;
        outputReport[27]  = 0x10;
        outputReport[28]  = 0x10;
        outputReport[29]  = 0x32;

        readReportId = 1010;
        ledReportId = 1012;
        statusReportId = 1013;

        outputReportId = 513;
    }

    public final boolean initialize() {
        // Both connection fields are set only by a successful openDevice and are null before that.
        // With a single interface they hold the same connection.
        UsbDeviceConnection ctrlDevice = primaryConnection;
        UsbDeviceConnection intrDevice = secondaryConnection;

        int ctrlIntfId = primaryInterface.getId();
        int intrIntfId = secondaryInterface.getId();

        // Read two feature reports; the second one only if the first returned data
        int resultLength = controlTransfer(ctrlDevice, 0xa1, 1, statusReportId, ctrlIntfId, inputBuffer, 8);

        // If the first read returns 0 bytes, the second read is skipped but resultLength stays 0,
        // so the output report is still sent. Only a negative result stops the chain and makes
        // initialize return false.
        if (resultLength > 0) {
            resultLength = controlTransfer(ctrlDevice, 0xa1, 1, readReportId, ctrlIntfId, inputBuffer, 17);
        }

        if (resultLength >= 0) {
            // Send the output report
            outputReport[1] = outputReport[2] = outputReport[3] = outputReport[4] = 0x00;
            // Bytes 1 to 4 and byte 9 are put back to the constructor's values before each send,
            // so every call sends the same report.
            outputReport[9] = 0x02;
            resultLength = controlTransfer(intrDevice, 0x21, 9, outputReportId, intrIntfId, outputReport, 48);
        }

        if (resultLength >= 0) {
            // Send the short 4-byte command
            inputBuffer[0] = 0x42;
            inputBuffer[1] = 0x0c;
            inputBuffer[2] = 0x00;
            inputBuffer[3] = 0x00;
            resultLength = controlTransfer(intrDevice, 0x21, 9, ledReportId, intrIntfId, inputBuffer, 4);
        }

        return resultLength >= 0;
    }
}
