package com.valvilix.provisioning;

/**
 * The layout of every message: the type in bytes 0-1, the length (header included) in bytes 2-3,
 * then the attributes, each a type (2 bytes), a value length (2 bytes) and the value. All numbers
 * are big-endian.
 */
public class PacketStructure {

    /** The length of the header, and so of an empty message. */
    public static final int HEADER_LENGTH = 4;

    /**
     * Starts an empty message of the given type.
     *
     * @param msg The array the message is built in.
     * @param type The message type.
     */
    public void prepareMessage(byte[] msg, int type) {
        putTwoBytes(msg, 0, type);
        putTwoBytes(msg, 2, HEADER_LENGTH);
    }

    /**
     * Appends an attribute at the message's current length and raises the length.
     *
     * @param type The attribute type.
     * @param value The attribute value.
     * @param msg The message.
     */
    public void addAttribute(int type, byte[] value, byte[] msg) {
        int length = twoByteToInt(msg, 2);
        putTwoBytes(msg, length, type);
        putTwoBytes(msg, length + 2, value.length);
        System.arraycopy(value, 0, msg, length + 4, value.length);
        putTwoBytes(msg, 2, length + 4 + value.length);
    }

    /**
     * Reads two bytes big-endian.
     *
     * @param msg The message.
     * @param index The index of the first byte.
     * @return int The number.
     */
    public int twoByteToInt(byte[] msg, int index) {
        return ((msg[index] & 0xff) << 8) | (msg[index + 1] & 0xff);
    }

    private static void putTwoBytes(byte[] msg, int index, int value) {
        msg[index] = (byte) ((value >> 8) & 0xff);
        msg[index + 1] = (byte) (value & 0xff);
    }
}
