/*
 * Represents the settings frame with command length 6: the varargs constructor stores the payload,
 * calls build() and then overwrites the last buffer byte with the truncated InstructionUtil sum,
 * while the no-argument constructor only sets the header fields.
 */
package com.zalterel.pfmuscle.bluetooth.instruction.response;

import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.util.InstructionUtil;

/**
 * 返回滑轨设置信息
 */
public class DeviceSettings extends InstructionEntity {


    public DeviceSettings() {
        setStartCommand(BluetoothConstants.COMMAND_START);
        setCommandLength((byte) 6);
        setCommandSppId(BluetoothConstants.COMMAND_SPP_ID);
        setCommandCode(BluetoothConstants.ToPhone.COMMAND_SETTING);
    }

    /**
     * 构造方法
     *
     * @param commandContent
     */
    public DeviceSettings(byte... commandContent) {
        this();
        setCommandContent(commandContent);
        build();

        // The full buffer length is passed, so the sum spans the entire buffer built just before.
        setCheckCommand((byte) InstructionUtil.getCommandSum(getBuffer(), getBuffer().length));
        getBuffer()[getBuffer().length - 1] = getCheckCommand();
    }

}
