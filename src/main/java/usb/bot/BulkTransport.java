/*
 * Runs a command/response exchange over a bulk USB link: each exchange encodes a CommandBlock into
 * the 88-byte outBuffer, writes it through UsbController, then reads an 88-byte reply into
 * inBuffer and decodes it into responseBlock. executeCommand, writeData, readData and
 * readTransferLength combine sendCommandBlock and readResponse into fixed sequences. Between two
 * replies they can write a payload, or they can read a payload whose length is the first
 * little-endian int of the reply data. Callers load request bytes with setCommandData before a
 * call and copy reply bytes out with getResponse after it, because both work on the shared command
 * and response blocks. Code 8 marks a failed USB read or write and code 10 a mismatched reply.
 */
package usb.bot;

import fingerprint.device.ErrorCode;
import usb.control.DataBuffer;
import usb.control.UsbController;
import usb.control.Log2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BulkTransport {
    public int transferSize = 0;
    public byte slot = 0;
    public DataBuffer outBuffer = null;
    public DataBuffer inBuffer = null;
    public CommandBlock commandBlock = null;
    public CommandBlock responseBlock = null;

    /**
     * Only read in sendCommandBlock's 0x40000 check; it starts at 0, so nothing in this class ever
     * sends the wake-up unless a caller raises it.
     */
    public int firmwareVersion = 0;
    public UsbController device = null;
    public BulkTransport(UsbController dev){
        device = dev;
        // 88 = 8 header bytes + 2 command + 2 status + 76 data; the 104-byte arrays leave room beyond
        // that.
        transferSize = 88;
        // The device timeout in milliseconds, whole seconds only, e.g. 5000 ms gives slot 5;
        // anything above 127 seconds wraps in the byte cast.
        slot = (byte)(device.timeout / 1000);

        outBuffer = new DataBuffer();
        outBuffer.data = new byte[104];
        outBuffer.length = transferSize;
        commandBlock = new CommandBlock();

        inBuffer = new DataBuffer();
        inBuffer.data = new byte[104];
        inBuffer.length = transferSize;
        responseBlock = new CommandBlock();
    }

    /**
     * The first nonzero code stops the sequence, so an accepted but nonzero status such as 12295
     * or 12296 is returned to the caller as is.
     */
    public synchronized ErrorCode executeCommand(short cmd, int cmdLen, int respLen, int fd) {
        ErrorCode code = new ErrorCode();

        code = sendCommandBlock(cmd, cmdLen, fd);
        if (code.value != 0)
            return code;

        code = readResponse(cmd, respLen, fd);
        if (code.value != 0)
            return code;

        return code;
    }

    /**
     * Four steps: command block, a reply checked with dlen 0, the payload, then a final reply
     * checked against respLen.
     */
    public synchronized ErrorCode writeData(short cmd, int cmdLen, int respLen, DataBuffer data, int fd) {
        ErrorCode code = new ErrorCode();

        code = sendCommandBlock(cmd, cmdLen, fd);
        if (code.value != 0)
            return code;

        // Any nonzero status here, including 12295 or 12296, returns before the payload is
        // written.
        code = readResponse(cmd, 0, fd);
        if (code.value != 0)
            return code;

        // Between the two status blocks the payload in data is handed to device.write, the same
        // bulk OUT call used to send the command block.
        if (device.write(data, fd) < 0) {
            code.value = 8;
            return code;
        }

        code = readResponse(cmd, respLen, fd);
        if (code.value != 0)
            return code;

        return code;
    }

    /**
     * With a positive data.length it follows the writeData sequence, and otherwise it reads a
     * single reply. On status 0, 12295 or 12296 the first four reply data bytes, little-endian,
     * become dout.length and that many bytes are read into dout, e.g. bytes 00 02 00 00 give 512.
     */
    public synchronized ErrorCode readData(short cmd, int cmdLen, int respLen, DataBuffer data, DataBuffer dout, int fd){
        ErrorCode code = new ErrorCode();

        code = sendCommandBlock(cmd, cmdLen, fd);
        if (code.value != 0)
            return code;

        if (data.length > 0) {
            code = readResponse(cmd, 0, fd);
            if (code.value != 0)
                return code;

            if (device.write(data, fd) < 0) {
                code.value = 8;
                return code;
            }
            code = readResponse(cmd, respLen, fd);
        } else {
            code = readResponse(cmd, respLen, fd);
        }

        // Other statuses return without touching dout, so dout.length keeps whatever it held
        // before.
        if (code.value == 0 || code.value == 12296 ||
                code.value == 12295) {
            ByteBuffer bbuf = ByteBuffer.wrap(responseBlock.data);
            bbuf.order(ByteOrder.LITTLE_ENDIAN);
            dout.length = bbuf.getInt();

            // A length of zero or below skips the read but still returns the reply status.
            if (dout.length > 0 && device.read(dout, fd) < 0) {
                code.value = 8;
                return code;
            }
        }

        return code;
    }

    /**
     * Works like readData without a payload phase: the length int from the single reply overwrites
     * data.length and decides how many bytes are read into data.
     */
    public synchronized ErrorCode readTransferLength(short cmd, int cmdLen, int respLen, DataBuffer data, int fd){
        ErrorCode code = new ErrorCode();

        code = sendCommandBlock(cmd, cmdLen, fd);
        if (code.value != 0)
            return code;

        code = readResponse(cmd, respLen, fd);
        if (code.value == 0 || code.value == 12296 ||
                code.value == 12295) {
            ByteBuffer bbuf = ByteBuffer.wrap(responseBlock.data);
            bbuf.order(ByteOrder.LITTLE_ENDIAN);
            data.length = bbuf.getInt();

            if (data.length > 0 && device.read(data, fd) < 0) {
                code.value = 8;
                return code;
            }
        }

        return code;
    }

    /**
     * Requests above 76 bytes or larger than resp are ignored silently, leaving resp unchanged.
     */
    public void getResponse(byte[] resp, int respLen){
        if ((respLen > 76) || (resp.length < respLen))
            return;

        System.arraycopy(responseBlock.data, 0, resp, 0, respLen);
    }

    /**
     * Arrays longer than 76 bytes are ignored; otherwise dataLen bytes are copied to the start of
     * commandBlock.data.
     */
    public void setCommandData(byte[] data, int dataLen){
        if (data.length > 76)
            return;

        System.arraycopy(data, 0, commandBlock.data, 0, dataLen);
    }

    /**
     * The device status becomes the returned code, and responseBlock keeps the decoded reply for
     * the calling sequence and for getResponse.
     */
    public ErrorCode readResponse(short cmd, int dlen, int fd) {
        ErrorCode code = new ErrorCode();
        if (device.read(inBuffer, fd) < 0) {
            code.value = 8;
            return code;
        }
        fillDataFromUsbDataObject(responseBlock, inBuffer);
        // The reply command field must echo the command code; anything else yields code 10.
        if (responseBlock.command != cmd) {
            code.value = 10;
            return code;
        }

        code.value = responseBlock.status;
        if ((code.value == 0) ||
                code.value == 12296 ||
                code.value == 12295) {
            // For accepted statuses dlen may not exceed the reply header length minus 12, e.g. a
            // header length of 22 allows up to 10 bytes, so a larger dlen yields code 10.
            if (dlen > responseBlock.header.dataLength - 88 + 76)
                code.value = 10;
        }

        return code;
    }

    public ErrorCode sendCommandBlock(short cmd, int dataLen, int fd) {
        ErrorCode code = new ErrorCode();
        ErrorCode ret = new ErrorCode(0);
        Log2.writeLog("sendWakeupSignal", 2);
        // Wake-up is only attempted once firmwareVersion reaches 0x40000; below that no wake-up is
        // sent.
        if (firmwareVersion >= 0x40000) {
            do {
                DataBuffer wakebuf = new DataBuffer();
                wakebuf.data = new byte[4];
                wakebuf.length = 4;
                wakebuf.data[0] = 1;
                // Up to five ioctl attempts 5 ms apart; the loop ends early once a successful
                // ioctl clears the first byte, or when the first byte comes back as anything other
                // than 1. A wake-up that never succeeds is only logged and the command is still
                // sent.
                int retries = 5;
                do {
                    // Each attempt counts on its own ioctl result.
                    ret.value = 0;
                    if (device.ioctl(0xe0, wakebuf, fd) <= 0) {
                        ret.value = 8;
                    }
                    if ((ret.value == 0) && (wakebuf.data[0] == 0)) {
                        Log2.writeLog("wakeup signal sent", 2);
                        break;
                    }

                    Log2.writeLog("wakeup signal failed " + ret.toString(), 2);

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (wakebuf.data[0] == 0x01 && --retries > 0);
            } while (false);
        } else {
            Log2.writeLog("FW does not support PM", 2);
        }

        byte slotnum = this.slot;
        DataBuffer slotbuf = new DataBuffer();
        slotbuf.data = new byte[1];
        slotbuf.length = 1;
        slotbuf.data[0] = slotnum;
        device.ioctl(0x10, slotbuf, fd);

        commandBlock.header.signature = 0xADDE3201;
        // Header length is the command data plus 12 bytes of header, command and status, e.g. 10 data
        // bytes give 22.
        commandBlock.header.dataLength = dataLen + 12;
        commandBlock.command = cmd;
        commandBlock.status = 0;
        // Encodes the block into outBuffer's own array and returns the same object.
        outBuffer = fillDataFromCommandBlk(commandBlock, outBuffer);
        int sentLen = device.write(outBuffer, fd);
        if (sentLen < 0) {
            code.value = 8;
            return code;
        }
        // A write count other than outBuffer.length, which is 88, yields code 10.
        if (outBuffer.length != sentLen) {
            code.value = 10;
        }

        return code;
    }

    /**
     * Little-endian layout: signature in bytes 0-3, length in 4-7, command in 8-9, status in
     * 10-11, then 76 data bytes from offset 12.
     */
    private CommandBlock fillDataFromUsbDataObject(CommandBlock cmdBlk, DataBuffer dataObj){
        Log2.writeLog("-->fillDataFromUsbDataObject", 2);
        ByteBuffer byteBuffer = ByteBuffer.wrap(dataObj.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        cmdBlk.header.signature = byteBuffer.getInt();
        cmdBlk.header.dataLength = byteBuffer.getInt();
        cmdBlk.command = byteBuffer.getShort();
        cmdBlk.status = byteBuffer.getShort();

        System.arraycopy(byteBuffer.array(), byteBuffer.position(), cmdBlk.data, 0, 76);

        Log2.writeLog("<--fillDataFromUsbDataObject", 2);
        return cmdBlk;
    }

    /**
     * Writes the same layout the decoder reads, starting at offset 0; bytes 88 to 103 of the
     * 104-byte array are left as they were.
     */
    private DataBuffer fillDataFromCommandBlk(CommandBlock cmdBlk, DataBuffer dataObj) {
        Log2.writeLog("-->fillDataFromCommandBlk", 2);
        ByteBuffer byteBuffer = ByteBuffer.wrap(dataObj.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(cmdBlk.header.signature);
        byteBuffer.putInt(cmdBlk.header.dataLength);
        byteBuffer.putShort(cmdBlk.command);
        byteBuffer.putShort(cmdBlk.status);

        byteBuffer.put(cmdBlk.data, 0, 76);

        Log2.writeLog("<--fillDataFromCommandBlk", 2);
        return dataObj;
    }
}
