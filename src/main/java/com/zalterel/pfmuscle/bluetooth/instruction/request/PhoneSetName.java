/*
 * Builds the frame with the ToDevice set-name code, using the start bytes, the SPP id and a length
 * byte of 8. The varargs constructor sets the content, runs build(), then computes the checksum
 * over the whole buffer and stores it in the last byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

public class PhoneSetName extends InstructionEntity {

    public PhoneSetName() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // By the parsing rule a length of 8 means 6 content bytes, a 12-byte frame; longer content
        // still builds, with this byte unchanged.
        setCommandLength((byte) 8);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_SET_NAME);
    }

    public PhoneSetName(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
