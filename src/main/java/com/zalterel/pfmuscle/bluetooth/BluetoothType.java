/*
 * Kinds of Bluetooth event that a BluetoothEvent carries in its type field.
 */
package com.zalterel.pfmuscle.bluetooth;

public enum BluetoothType {
    SCAN,
    CONNECT,
    DISCONNECT,
    CANCLESCAN,
    WRITE,
    STOPSCAN,
}
