/*
 * Carries the configuration success or failure frame, with command length 3; the payload
 * constructor builds the buffer and then replaces its final byte with the InstructionUtil sum over
 * the whole buffer.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * Configuration success/failure
 */
public class DeviceResponse extends InstructionEntity {

    public DeviceResponse() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 3);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_RESPONSE);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceResponse(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        // build() has to come before the checksum step, which reads getBuffer() and indexes its
        // last element.
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
