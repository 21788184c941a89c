/*
 * Builds the frame carrying the ToDevice request code, with the shared start bytes, the SPP id and
 * a length byte of 5. The varargs constructor sets the content, runs build(), then stores
 * getCommandSum of the whole buffer in checkCommand and in the last byte. Calling it with no
 * arguments gives empty content and a 6-byte frame.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.request;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * <pre>
 *     desc   : 发送请求帧
 * </pre>
 */
public class PhoneRequest extends InstructionEntity {

    public PhoneRequest() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        // Under the length-minus-two rule used when frames are parsed, 5 corresponds to 3 content
        // bytes and a 9-byte frame.
        setCommandLength((byte) 5);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToDevice.COMMAND_REQUEST);
    }

    public PhoneRequest(byte... content) {
        this();
        setCommandContent(content);
        build();
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }
}
