package standin.scanner;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the USB iris scanner (vendor 0x1F63, product 0xF001) behind
 * android.hardware.usb.UsbDeviceConnection, as a Robolectric shadow registered in
 * robolectric.properties. Bulk OUT takes 88-byte command blocks; bulk IN gives back the status
 * blocks and data phases queued for the command got, and -1 when nothing is queued. attach() puts
 * the scanner into Robolectric's UsbManager for one run or test.
 */
@Implements(UsbDeviceConnection.class)
public class ScannerStandIn {
    public static final String SERIAL = "STANDIN0042";
    public static final int VERSION = 0x00030000, WIDTH = 640, HEIGHT = 480;
    /** Grey frames streamed before "complete"; below 0 nobody is in front: no frame ever. */
    public static int frames;
    /** Total quality score reported after the capture (0..100). */
    public static int quality;
    /** Capture status once the frames are streamed: 3 complete, 5 failed. */
    public static int outcome;
    /** When set, status blocks name another command than the one got. */
    public static boolean badEcho;

    private final ArrayDeque<ByteBuffer> in = new ArrayDeque<>();
    private boolean capturing;
    private int sent;

    /** Attaches the scanner (no permission yet, as on a device) with default behaviour. */
    public static UsbDevice attach(Context context) {
        frames = 2;
        quality = 90;
        outcome = 3;
        badEcho = false;
        UsbPermissionStandIn.grant = true;
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "iris", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{bulkIn, bulkOut});
        UsbConfiguration config = new UsbConfiguration(1, "scanner", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1F63, 0xF001, 0, 0, 0,
                "Stand-in", "Iris scanner stand-in", "1.0", new UsbConfiguration[]{config}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return SERIAL;
            }
        });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implementation
    protected int getFileDescriptor() {
        // Fixed value, unlike Android, which returns the descriptor of the open connection.
        return 42;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always succeeds, unlike Android, which returns false when the interface cannot be
        // claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    /** Version request 0x02 gives VERSION; other device-to-host requests give zeros (awake). */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
        // Host-to-device requests go nowhere and always report the full length as written; timeout
        // is ignored.
        if ((type & UsbConstants.USB_DIR_IN) == 0) return length;
        Arrays.fill(buf, 0, length, (byte) 0);
        if (request == 0x02) ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).putInt(VERSION);
        return length;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int offset, int length, int timeout) {
        byte[] part = new byte[length];
        int n = controlTransfer(type, request, value, index, part, length, timeout);
        System.arraycopy(part, 0, buf, offset, length);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buf, int length, int timeout) {
        return bulkTransfer(endpoint, buf, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buf, int offset, int length, int timeout) {
        ByteBuffer data = ByteBuffer.wrap(buf, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (length == 88 && data.getInt(offset) == 0xADDE3201) {
                data.position(offset + 12);
                answer(data.getShort(offset + 8), data.slice().order(ByteOrder.LITTLE_ENDIAN));
            }
            return length;
        }
        ByteBuffer next = in.peek();
        // Returns at once and ignores timeout, unlike Android, which waits up to timeout before
        // failing with a negative value.
        if (next == null) return -1;
        int n = Math.min(length, next.remaining());
        next.get(buf, offset, n);
        if (!next.hasRemaining()) in.remove();
        return n;
    }

    /** Queues the status block for cmd, then its data phase when there is one. */
    private void answer(short cmd, ByteBuffer command) {
        ByteBuffer reply = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(0xADDE3201).putInt(88).putShort((short) (badEcho ? cmd + 1 : cmd)).putShort((short) 0);
        ByteBuffer phase = null;
        switch (cmd) {
            case 4101: // device info: [L0][][snLen][sn][short][int][int][L2][][int][int][L3][][int][int][major][minor][int]
                phase = block(4 + 4 + SERIAL.length() + 2 + 8 + 4 + 8 + 4 + 8 + 12);
                phase.putInt(0).putInt(SERIAL.length()).put(SERIAL.getBytes()).putShort((short) 0).putLong(0)
                        .putInt(0).putLong(0).putInt(0).putLong(0).putInt(VERSION >> 16).putInt(VERSION & 0xFFFF).putInt(0);
                break;
            case 8195: // init camera: image size
                reply.putInt(WIDTH).putInt(HEIGHT);
                break;
            case 4288: // config, 42 bytes below firmware 0x40000; byte 12 = stream on
                phase = block(42);
                phase.put(12, (byte) 1);
                break;
            case 8201:
                capturing = true;
                sent = 0;
                break;
            case 8202:
                capturing = false;
                break;
            case 8207: // streamed frame: [capture status][format 2][w][h][grey pixels]
                if (!capturing || frames < 0) {
                    reply.putShort(10, (short) (capturing ? 12293 : 12291));
                    break;
                }
                phase = block(10 + WIDTH * HEIGHT);
                phase.put((byte) (sent++ < frames ? 2 : outcome)).put((byte) 2).putInt(WIDTH).putInt(HEIGHT);
                Arrays.fill(phase.array(), 10, phase.capacity(), (byte) 0x80);
                break;
            case 8206: // capture status
                if (!capturing) reply.putShort(10, (short) 12291);
                else reply.put((byte) (frames >= 0 && sent > frames ? outcome : 2));
                break;
            case 8212: // template of the asked length, grade 1..5 at byte 26
                phase = block(command.getInt(4));
                for (int i = 0; i < phase.capacity(); i++) phase.put(i, (byte) i);
                phase.put(26, (byte) (quality >= 90 ? 1 : quality >= 70 ? 2 : quality >= 50 ? 3 : quality > 0 ? 4 : 5));
                break;
            case 8209: // total quality score, usable area
                reply.put((byte) quality).put((byte) 80);
                break;
            default: // stop, deinit, LED and the rest: status 0
                break;
        }
        if (phase != null) reply.putInt(12, phase.capacity());
        reply.rewind();
        in.add(reply);
        if (phase != null) in.add(phase.rewind());
    }

    private static ByteBuffer block(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }
}
