/*
 * Carries one Bluetooth event: the constructor sets only its BluetoothType, and the raw byte
 * buffer and the ScanResult stay null until their setters are called. The type is the only field
 * that is always set, so consumers must switch on getBluetoothType() before reading either of the
 * other fields.
 */
package com.zalterel.pfmuscle.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

public class BluetoothEvent {
    private BluetoothType bluetoothType;
    private byte[] buffer;
    private ScanResult scanResult;

    public BluetoothEvent(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public void setBluetoothType(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
