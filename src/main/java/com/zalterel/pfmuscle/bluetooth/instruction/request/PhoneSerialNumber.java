/*
 * Builds the frame with the ToDevice serial-number code, using the start bytes, the SPP id and a
 * length byte of 18. The varargs constructor stores the content, calls build(), then writes the
 * getCommandSum result over the whole buffer into both checkCommand and the last buffer byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

public class PhoneSerialNumber extends InstructionEntity {

    public PhoneSerialNumber() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // Length 18 matches 16 content bytes under the parsing rule, a 22-byte frame; build() uses
        // the content array's own size regardless.
        setCommandLength((byte) 18);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_SERIAL_NUMBER);
    }

    public PhoneSerialNumber(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
