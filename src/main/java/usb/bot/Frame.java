/*
 * Serializes into the given buffer: command, subCommand and flags as single bytes, then either a
 * length byte plus a four-byte dataValue or, when dataLength is null, dataValue as one byte, then
 * the optional extra byte and payload. Returns the bytes written, e.g. 4 with neither dataLength,
 * extra nor payload.
 */
package usb.bot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Data frame definition byte order is little-endian
 */
public class Frame {
    public Integer command;
    public Integer subCommand;
    public Integer flags;
    public Integer dataLength;
    public Integer dataValue;
    public Integer extra;
    public byte[] payload;

    public Frame() {
    }

    public int serialize(byte[] buffer) {
        ByteBuffer bbuf = ByteBuffer.wrap(buffer);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        bbuf.put(command.byteValue());
        bbuf.put(subCommand.byteValue());
        bbuf.put(flags.byteValue());

        if (dataLength != null) {
            bbuf.put(dataLength.byteValue());
            bbuf.putInt(dataValue.intValue());
        } else {
            bbuf.put(dataValue.byteValue());
        }

        if (extra != null) {
            bbuf.put(extra.byteValue());
        }

        if (payload != null) {
            bbuf.put(payload);
        }

        return bbuf.position();
    }
};
