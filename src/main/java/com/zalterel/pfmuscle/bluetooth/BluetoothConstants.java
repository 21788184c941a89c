/*
 * Holds the constants of the device's Bluetooth protocol: the service and characteristic UUID
 * strings, the two start bytes and SPP id that begin each frame, and the command codes for each
 * direction. WRITE_UUID and NOTIFY_UUID are the same string, so writes and notifications go
 * through one characteristic. Some code values appear in both nested interfaces with different
 * meanings, for example 0x04, so the direction of a frame decides how its code is read.
 */
package com.zalterel.pfmuscle.bluetooth;

public interface BluetoothConstants {

    String SERVICE_UUID = "721D12B9-3BBA-4D55-A71D-2C577FC0010E";
    String WRITE_UUID = "81EB77BD-89B8-4494-8A09-7F83D986DDC7";
    String NOTIFY_UUID = "81EB77BD-89B8-4494-8A09-7F83D986DDC7";

    byte[] COMMAND_START = {(byte) 0xff, (byte) 0xa5};
    byte COMMAND_SPP_ID = 0x01;

    interface ToDevice {
        byte COMMAND_RESPONSE = 0x01;
        byte COMMAND_SETTING = 0x02;
        byte COMMAND_PRESCRIPTION = 0x03;
        byte COMMAND_SET_MODE = 0x04;
        byte COMMAND_REQUEST = 0x0a;
        byte COMMAND_SET_NAME = 0x0b;
        byte COMMAND_SERIAL_NUMBER = 0x0c;
    }

    interface ToPhone {
        byte COMMAND_RESPONSE = 0x01;
        byte COMMAND_SETTING = 0x02;
        byte COMMAND_PRESCRIPTION = 0x03;
        byte COMMAND_AIRBAG = 0x04;
        byte COMMAND_AIRBAG_COUNTDOWN = 0x05;
        byte COMMAND_AIRBAG_RESPONSE = 0x06;
        byte COMMAND_REQUEST = 0x0a;
        byte COMMAND_BATTERY = 0x0b;
        byte COMMAND_SERIAL_NUMBER = 0x0c;
        byte COMMAND_VERSION = 0x0e;
    }
}
