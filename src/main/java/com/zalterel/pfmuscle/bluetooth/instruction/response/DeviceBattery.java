/*
 * Builds the battery frame of the ToPhone command set from a payload: the no-argument constructor
 * supplies the header fields, build() assembles the buffer, and the InstructionUtil byte sum then
 * overwrites the buffer's last byte as the check value.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 电池信息
 */
public class DeviceBattery extends InstructionEntity {

    public DeviceBattery() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 5);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_BATTERY);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceBattery(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        // The check byte is kept both in the field and in the buffer, so the two hold the same
        // value.
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
