/*
 * Wraps the prescription frame, whose command length is 12: the payload constructor chains to the
 * header setup, sets the content, builds the buffer, then writes the byte sum into its last
 * position.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 处方
 */
public class DevicePrescription extends InstructionEntity {

    public DevicePrescription() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 12);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_PRESCRIPTION);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DevicePrescription(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        build();

        // The cast keeps only the low eight bits of the sum; for example, a sum of 300 is stored
        // as 44.
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
