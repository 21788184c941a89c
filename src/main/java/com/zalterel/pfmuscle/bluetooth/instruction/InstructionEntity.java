/*
 * Holds one frame of the device's Bluetooth protocol: two start bytes, a length byte, an SPP id
 * byte, a command code, the content and a trailing checksum byte. It is used in two directions.
 * The byte-array constructor splits a received frame into these fields. The no-argument
 * constructor plus setters and build() assemble the fields into a new buffer. The request
 * subclasses set the header in their constructors, then set the content, call build() and write
 * the checksum into the last byte.
 */
package com.zalterel.pfmuscle.bluetooth.instruction;

public class InstructionEntity extends BaseInstruction {
    /**
     * The whole frame. After the parsing constructor it is the very array passed in; build()
     * replaces it with a new array.
     */
    private byte[] buffer;
    private byte[] startCommand;
    private byte commandLength;
    private byte checkCommand;
    private byte commandSppId;
    private byte commandCode;
    private byte[] commandContent;

    public InstructionEntity() {
    }

    public InstructionEntity(byte[] buffer) {
        // Five bytes reach the command code at index 4, so any shorter input is rejected before an
        // index is read.
        if (buffer == null || buffer.length < 5) {
            throw new IllegalArgumentException("Frame too short");
        }
        this.buffer = buffer;
        this.startCommand = new byte[2];
        System.arraycopy(buffer, 0, startCommand, 0, startCommand.length);
        this.commandLength = buffer[2];
        this.commandSppId = buffer[3];
        this.commandCode = buffer[4];
        // The mask reads the length byte as 0..255, not as a negative value. It counts the SPP id
        // and the code too, so the content holds length - 2 bytes.
        int length = commandLength & 0xFF;
        this.commandContent = new byte[Math.max(0, length - 2)];
        // Example: a 10-byte buffer with length byte 6 gives 4 content bytes and copies indices 5
        // to 8. If the buffer holds fewer bytes than the length byte declares, the remaining
        // content bytes stay 0. A length of 0 or 1 gives empty content.
        int count = Math.max(0, Math.min(length - 2, buffer.length - 5));
        System.arraycopy(buffer, 5, commandContent, 0, count);
        // Taken from the real last byte, not from a position computed from the length byte.
        this.checkCommand = buffer[buffer.length - 1];
    }

    /**
     * Needs startCommand (at least two bytes) and a non-null commandContent; otherwise it throws.
     * commandLength and checkCommand are copied as they are, not recomputed. Example: 4 content
     * bytes give a 10-byte frame, with the content at indices 5 to 8 and the checksum at 9.
     */
    public InstructionEntity build() {
        // start (2) + length + spp id + code + content + checksum
        buffer = new byte[2 + 1 + 1 + 1 + commandContent.length + 1];
        buffer[0] = startCommand[0];
        buffer[1] = startCommand[1];
        buffer[2] = commandLength;
        buffer[3] = commandSppId;
        buffer[4] = commandCode;
        System.arraycopy(commandContent, 0, buffer, 5, commandContent.length);
        buffer[buffer.length - 1] = checkCommand;
        return this;
    }

    public byte[] getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(byte[] startCommand) {
        this.startCommand = startCommand;
    }

    public byte getCommandSppId() {
        return commandSppId;
    }

    public void setCommandSppId(byte commandSppId) {
        this.commandSppId = commandSppId;
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public byte getCommandLength() {
        return commandLength;
    }

    public void setCommandLength(byte commandLength) {
        this.commandLength = commandLength;
    }

    public byte[] getCommandContent() {
        return commandContent;
    }

    /**
     * build() sizes the frame from this array's length, so it must be set before build() is
     * called.
     */
    public void setCommandContent(byte[] commandContent) {
        this.commandContent = commandContent;
    }

    public byte getCheckCommand() {
        return checkCommand;
    }

    public void setCheckCommand(byte checkCommand) {
        this.checkCommand = checkCommand;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
