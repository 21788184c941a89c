/*
 * Builds the frame with the ToDevice response code, with a fixed header of the start bytes, a
 * length byte of 3 and the SPP id. The varargs constructor fills the content, builds the buffer,
 * computes the checksum over the full built buffer with InstructionUtil.getCommandSum and writes
 * it into the final byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

public class PhoneResponse extends InstructionEntity {

    public PhoneResponse() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // Length 3 corresponds to one content byte under the parsing rule, giving a 7-byte frame.
        setCommandLength((byte) 3);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_RESPONSE);
    }

    public PhoneResponse(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
