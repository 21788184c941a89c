package com.zalterel.pfmuscle.bean;

/**
 * 设备型号. getName() is the model string sent to the backend as p_type.
 */
public enum DeviceType {
    EA("EA"),
    EB("EB"),
    E0("E0");

    private final String name;

    DeviceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
