/*
 * Plain entity for the CONNECT_DEVICE table: an id key, a MAC address and a display name, each of
 * which may be null.
 */
package com.zalterel.pfmuscle.bean;

/**
 * 已连接过的设备. A row per MAC address, stored by ConnectDeviceDao.
 */
public class ConnectDevice {

    /**
     * Null until the row is inserted. ConnectDeviceDao then sets it to the new SQLite row id.
     */
    private Long id;
    private String deviceMac;
    private String deviceName;

    public ConnectDevice(Long id, String deviceMac, String deviceName) {
        this.id = id;
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    /**
     * Leaves all three fields null.
     */
    public ConnectDevice() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
