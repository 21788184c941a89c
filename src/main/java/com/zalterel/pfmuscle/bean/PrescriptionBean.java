/*
 * Plain data holder with a nullable Long key, six int settings, a name and a DeviceType. The
 * nine-argument constructor sets all of them except mode. The empty constructor leaves the ints at
 * 0 and the objects at null until setters or a parser fill them.
 */
package com.zalterel.pfmuscle.bean;

import java.io.Serializable;

/**
 * 治疗方案. Stored by PrescriptionBeanDao, read by Gson from assets/default.json and passed between
 * screens as the "prescriptionInfo" extra.
 */
public class PrescriptionBean implements Serializable {

    /**
     * A fixed value keeps deserialization working while the class stays serially compatible.
     * Without it, Java derives the value from the class shape, and any member change would stop
     * stored copies from reading back.
     */
    private static final long serialVersionUID = 4180931226730155734L;

    /**
     * Null for a bean that has not been stored. It is a boxed Long so that a missing key can be
     * told apart from 0.
     */
    private Long id;
    private int type;
    private int frequency;
    private int width;
    private int duration;
    private int stop;
    private int time;
    private String prescriptionName;
    /**
     * May be null, for example when a JSON entry carries no device type.
     */
    private DeviceType deviceType;
    /**
     * Not a column: the DAO neither stores nor reads it, so a loaded bean has 0 until set. It is
     * serialized with the bean, so it survives the Intent to TrainingActivity.
     */
    private int mode;

    /**
     * Used when all stored values are known at once. mode stays 0 here.
     */
    public PrescriptionBean(Long id, int type, int frequency, int width, int duration, int stop,
            int time, String prescriptionName, DeviceType deviceType) {
        this.id = id;
        this.type = type;
        this.frequency = frequency;
        this.width = width;
        this.duration = duration;
        this.stop = stop;
        this.time = time;
        this.prescriptionName = prescriptionName;
        this.deviceType = deviceType;
    }

    public PrescriptionBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getPrescriptionName() {
        return prescriptionName;
    }

    public void setPrescriptionName(String prescriptionName) {
        this.prescriptionName = prescriptionName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
