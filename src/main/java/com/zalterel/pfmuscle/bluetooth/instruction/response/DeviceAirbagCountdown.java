/*
 * Models the airbag-countdown frame: the empty constructor sets the start byte, length 4, SPP id
 * and command code, and the varargs constructor adds the payload, calls build() and then patches
 * the checksum into the frame's final byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 气囊倒计时
 */
public class DeviceAirbagCountdown extends InstructionEntity {

    public DeviceAirbagCountdown() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 4);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_AIRBAG_COUNTDOWN);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceAirbagCountdown(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        build();

        // The sum is taken only after build(), because it is read from the assembled buffer rather
        // than from the fields.
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
