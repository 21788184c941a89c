/*
 * Holds the serial-number frame, at command length 18 the longest of these response types; the
 * byte constructor sets the payload, builds the buffer and stores a one-byte checksum in both the
 * check field and the buffer's last byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 滑轨序列号
 */
public class DeviceSerialNumber extends InstructionEntity {

    public DeviceSerialNumber() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 18);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_SERIAL_NUMBER);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceSerialNumber(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        // An empty payload still goes through build() and the checksum step.
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
