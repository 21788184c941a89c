/*
 * Represents the airbag frame of the ToPhone command set: the no-argument constructor fills the
 * fixed header fields, and the byte constructor adds the payload, builds the frame and stores a
 * checksum in its last byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 气囊
 */
public class DeviceAirbag extends InstructionEntity {

    public DeviceAirbag() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 4);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_AIRBAG);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceAirbag(byte... commandContent) {
        // The header fields must be set before build() so that the assembled buffer includes them.
        this();
        setCommandContent(commandContent);
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
