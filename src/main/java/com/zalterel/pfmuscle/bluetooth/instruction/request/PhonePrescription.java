/*
 * Builds the frame that sends the ToDevice prescription code, with the shared start bytes, the SPP
 * id and a length byte of 12. The varargs constructor sets the content and builds the buffer. It
 * then computes the checksum with InstructionUtil.getCommandSum over the built buffer and stores
 * it in the last byte, so getBuffer() is a complete frame.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * <pre>
 *     desc   : 发送处方指令帧
 * </pre>
 */
public class PhonePrescription extends InstructionEntity {

    public PhonePrescription() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // By the parsing rule in InstructionEntity, length 12 means 10 content bytes, a 16-byte
        // frame; build() does not check that the content matches.
        setCommandLength((byte) 12);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_PRESCRIPTION);
    }

    public PhonePrescription(byte... content) {
        this();
        setCommandContent(content);
        build();
        // The sum gets the full buffer length, so its input includes the last byte, which build()
        // filled from checkCommand, 0 on a new object.
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        // Setting checkCommand alone leaves the buffer unchanged, because build() already copied
        // the old value, so the byte is written directly.
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
