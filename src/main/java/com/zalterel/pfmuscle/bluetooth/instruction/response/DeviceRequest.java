/*
 * Represents the acknowledgement frame for requests, with command length 5; construction sets the
 * header fields, the payload, calls build() and finally puts the check byte in the buffer's last
 * slot, in that order.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 请求设备任何指令应答
 */
public class DeviceRequest extends InstructionEntity {

    public DeviceRequest() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 5);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_REQUEST);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceRequest(byte... commandContent) {
        // Chaining to this() supplies the start byte, length, SPP id and command code that build()
        // needs.
        this();
        setCommandContent(commandContent);
        build();

        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
