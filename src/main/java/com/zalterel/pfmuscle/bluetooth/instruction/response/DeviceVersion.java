/*
 * Models the software-version frame with command length 6, built like the other response types:
 * header fields, then payload, then build(), then the check byte computed from the buffer and
 * written to its final position.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 获取软件版本
 */
public class DeviceVersion extends InstructionEntity {

    /**
     * This constructor neither calls build() nor sets a check byte.
     */
    public DeviceVersion() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 6);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_VERSION);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceVersion(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
