/*
 * Builds and reads the frames exchanged with a door, each one a type byte followed by its payload.
 * Outgoing frames come from command, open and SET_CLEAR_PROXY_SERVER_CMD. Incoming notifications
 * are tested with isHello and isResult before helloClock and helloDoorId read them. The single
 * shared instance holds lastDoorId, which open sets and which is read when a RESULT arrives, so
 * open must come before that read.
 */
package com.lansato.bledoor.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The door commands. The door notifies HELLO (its clock in seconds, 4 bytes, then its id), the app
 * writes OPEN with the key of its door record, and the door notifies RESULT (1 opened, 0 refused).
 * The helper keeps the last door the account sent a key to, until logout clears it.
 */
public class CmdHelper {
    public static final byte HELLO = 0x01;
    public static final byte OPEN = 0x02;
    public static final byte RESULT = 0x03;
    public static final byte CLEAR = 0x04;
    private static final CmdHelper cmdHelper = new CmdHelper();
    private String lastDoorId;

    public static CmdHelper getInstance() {
        return cmdHelper;
    }

    /** The open command for a door, with the key of the account's record for it. */
    public byte[] open(String doorId, String authMsg) {
        lastDoorId = doorId;
        // authMsg must not be null. Its UTF-8 bytes follow the OPEN byte, so a key of ab gives the
        // three bytes 0x02, 0x61, 0x62.
        return command(OPEN, authMsg.getBytes(StandardCharsets.UTF_8));
    }

    public String getLastDoorId() {
        return lastDoorId;
    }

    /** Forgets what the helper holds for the account (at logout) and returns the clear command. */
    public static byte[] SET_CLEAR_PROXY_SERVER_CMD(CmdHelper helper) {
        helper.lastDoorId = null;
        return new byte[]{CLEAR};
    }

    public static byte[] command(byte type, byte[] payload) {
        // The frame is one byte longer than the payload, and an empty payload gives a frame
        // holding the type alone.
        byte[] cmd = new byte[payload.length + 1];
        cmd[0] = type;
        System.arraycopy(payload, 0, cmd, 1, payload.length);
        return cmd;
    }

    public static boolean isHello(byte[] data) {
        // More than five bytes are required: the type, four clock bytes and at least one byte of
        // door id.
        return data != null && data.length > 5 && data[0] == HELLO;
    }

    /** The door clock of a HELLO, in milliseconds. */
    public static long helloClock(byte[] data) {
        // The four bytes after the type are read big-endian and masked as unsigned, so a value
        // with the top bit set stays positive. For example, bytes 00 00 0E 10 give 3600 s, which
        // is returned as 3,600,000 ms.
        return (ByteBuffer.wrap(data, 1, 4).getInt() & 0xffffffffL) * 1000;
    }

    public static String helloDoorId(byte[] data) {
        return new String(Arrays.copyOfRange(data, 5, data.length), StandardCharsets.UTF_8);
    }

    public static boolean isResult(byte[] data) {
        // A result frame is exactly two bytes: the type, then the outcome byte that the service
        // reads.
        return data != null && data.length == 2 && data[0] == RESULT;
    }
}
