/*
 * Decodes the airbag pressure report: the byte constructor builds and checksums the frame like the
 * other response types, then reads the first four payload bytes into two flex levels and the
 * maximum and minimum pressure, which the getters return.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

import java.io.Serializable;

/**
 * 返回气囊压力信息
 */
public class DeviceAirbagRespone extends InstructionEntity implements Serializable {

    private static final long serialVersionUID = 3937314926406297468L;

    // 弯曲等级
    private int flexLevelOne;
    private int flexLevelTwo;
    // 最大气压
    private int maxPressure;
    // 最小气压
    private int minPressure;

    /**
     * This constructor leaves all four decoded values at 0.
     */
    public DeviceAirbagRespone() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 6);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_AIRBAG_RESPONSE);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceAirbagRespone(byte... commandContent) {
        // The payload must hold at least four bytes, since indices 0 to 3 are read below after the
        // frame is built.
        this();
        setCommandContent(commandContent);
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();

        // Each byte is read as 0..255.
        this.flexLevelOne = commandContent[0] & 0xFF;
        this.flexLevelTwo = commandContent[1] & 0xFF;
        this.maxPressure = commandContent[2] & 0xFF;
        this.minPressure = commandContent[3] & 0xFF;
    }

    public int getFlexLevelOne() {
        return flexLevelOne;
    }

    public int getFlexLevelTwo() {
        return flexLevelTwo;
    }

    public int getMinPressure() {
        return minPressure;
    }

    public int getMaxPressure() {
        return maxPressure;
    }

}
