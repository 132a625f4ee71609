package standin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.telvero.rdserivejni.RdsHashInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Bluetooth printer/MCU, an RFCOMM device, behind android.bluetooth.BluetoothSocket:
 * a Robolectric shadow registered in robolectric.properties; the adapter and the device are
 * Robolectric's shadows, which pair() sets up (Bluetooth on, the device NAME/ADDRESS bonded). The
 * socket takes frames of the BTSecurity library (0x02, 2-byte big-endian length of the rest, sealed
 * with RdsHashInterface under the device's ADDRESS) and answers each with a frame made the same way:
 * GET_SERIALNO -> SERIAL, GET_BATTERYSTATUS -> battery, GET_FIRMWAREVERSION -> FIRMWARE; any other
 * request is text to print: "0" once printed, "101" when it holds control bytes other than tab and
 * line ends. A frame it can't open is refused with an empty NAK frame (0x15, 0, 0).
 */
@Implements(BluetoothSocket.class)
public class PrinterStandIn {
    public static final String ADDRESS = "00:1B:35:0A:7E:42", NAME = "BT Printer", SERIAL = "BTPRN0042", FIRMWARE = "v1.0.0";
    /** Battery level in percent. */
    public static int battery;
    /** Failures: out of reach (connect fails), noise (the next frame arrives altered), mute (no reply). */
    public static boolean outOfReach, noise, mute;
    /** The text printed so far. */
    public static final StringBuilder printed = new StringBuilder();

    private boolean connected;
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    private byte[] reply = new byte[0];
    private int read;

    /** Switches Bluetooth on and bonds the device, with default behaviour; returns the device. */
    public static BluetoothDevice pair() {
        battery = 85;
        outOfReach = noise = mute = false;
        printed.setLength(0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        return device;
    }

    @Implementation
    protected void connect() throws IOException {
        if (outOfReach) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        // Only marks the socket closed. Unlike BluetoothSocket.close(), the input stream is not
        // shut, so a buffered reply can still be read after closing.
        connected = false;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                synchronized (PrinterStandIn.this) {
                    return reply.length - read;
                }
            }

            @Override
            public int read() {
                synchronized (PrinterStandIn.this) {
                    // Gives -1 once the buffered reply is used up, where a real BluetoothSocket
                    // stream blocks until bytes arrive or the socket closes.
                    return read < reply.length ? reply[read++] & 0xFF : -1;
                }
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!connected) throw new IOException("socket closed");
                got.write(b, off, len);
                byte[] frame = got.toByteArray();
                if (frame.length >= 3 && frame.length >= 3 + ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF)) {
                    got.reset();
                    answer(frame);
                }
            }
        };
    }

    private synchronized void answer(byte[] frame) {
        if (noise) frame[frame.length - 1] ^= 1;
        noise = false;
        RdsHashInterface hash = new RdsHashInterface();
        byte[] request = hash.generateParse_BT_Response(frame, ADDRESS.getBytes());
        if (mute) return;
        reply = request == null ? new byte[]{0x15, 0, 0}
                : hash.generateFrame_BT_Request(answer(new String(request, StandardCharsets.ISO_8859_1)).getBytes(), ADDRESS.getBytes());
        read = 0;
    }

    private static String answer(String request) {
        switch (request) {
            case "GET_SERIALNO":
                return SERIAL;
            case "GET_BATTERYSTATUS":
                return String.valueOf(battery);
            case "GET_FIRMWAREVERSION":
                return FIRMWARE;
        }
        if (!request.matches("[\\t\\r\\n\\x20-\\xff]*")) return "101";
        printed.append(request);
        return "0";
    }
}
