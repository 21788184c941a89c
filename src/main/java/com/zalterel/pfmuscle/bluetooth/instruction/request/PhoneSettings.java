/*
 * Builds the frame with the ToDevice settings code, using the start bytes, the SPP id and a length
 * byte of 6. The varargs constructor sets the content and calls build(). It then takes
 * InstructionUtil.getCommandSum over every byte of the built buffer and writes the result into the
 * checksum field and the final byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * <pre>
 *     desc   : 配置指令帧
 * </pre>
 */
public class PhoneSettings extends InstructionEntity {

    public PhoneSettings() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // Length 6 corresponds to 4 content bytes under the parsing rule, giving a 10-byte frame.
        setCommandLength((byte) 6);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_SETTING);
    }

    public PhoneSettings(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
