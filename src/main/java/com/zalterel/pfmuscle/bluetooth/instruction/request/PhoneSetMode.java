/*
 * Builds the frame with the ToDevice set-mode code, using the start bytes, the SPP id and a length
 * byte of 3. The varargs constructor calls this() first so the header exists before build(). Then
 * it sets the content, builds the buffer, and writes the checksum from
 * InstructionUtil.getCommandSum into the last byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * <pre>
 *     desc   : 手机模式
 * </pre>
 */
public class PhoneSetMode extends InstructionEntity {

    public PhoneSetMode() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // Length 3 corresponds to one content byte, so a frame built from one mode byte is 7 bytes
        // long.
        setCommandLength((byte) 3);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_SET_MODE);
    }

    public PhoneSetMode(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
