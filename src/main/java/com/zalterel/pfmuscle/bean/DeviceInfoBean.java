package com.zalterel.pfmuscle.bean;

/**
 * 当前设备状态, held by PFMuscleApplication for the running app. deviceConnect is the Bluetooth
 * link to the host unit, clentConnect the host's link to the client (probe). The battery and
 * charge values are the raw bytes the device reports. deviceType starts as EA, so getName() works
 * before any device has been connected.
 */
public class DeviceInfoBean {

    private boolean deviceConnect;
    private boolean clentConnect;
    private DeviceType deviceType = DeviceType.EA;
    private String bluetoothName;
    private String hostVersion;
    private String clentVersion;
    private int hostBattery;
    private int clentBattery;
    private int charge;

    public boolean isDeviceConnect() {
        return deviceConnect;
    }

    public void setDeviceConnect(boolean deviceConnect) {
        this.deviceConnect = deviceConnect;
    }

    public boolean isClentConnect() {
        return clentConnect;
    }

    public void setClentConnect(boolean clentConnect) {
        this.clentConnect = clentConnect;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    public void setHostVersion(String hostVersion) {
        this.hostVersion = hostVersion;
    }

    public String getClentVersion() {
        return clentVersion;
    }

    public void setClentVersion(String clentVersion) {
        this.clentVersion = clentVersion;
    }

    public int getHostBattery() {
        return hostBattery;
    }

    public void setHostBattery(int hostBattery) {
        this.hostBattery = hostBattery;
    }

    public int getClentBattery() {
        return clentBattery;
    }

    public void setClentBattery(int clentBattery) {
        this.clentBattery = clentBattery;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }
}
