package com.zalterel.pfmuscle.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * 蓝牙扫描结果: either one scan result or the error that ended the scan. The other field stays
 * null, so getThrowable() == null means a result.
 */
public class ScanResuleEvent {
    private ScanResult scanResult;
    private Throwable throwable;

    public ScanResuleEvent(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResuleEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
