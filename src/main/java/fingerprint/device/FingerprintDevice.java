package fingerprint.device;

import android.annotation.SuppressLint;
import android.content.Context;

import usb.bot.BulkTransport;
import usb.bot.CaptureCallback;
import usb.bot.CaptureThread;
import usb.bot.Frame;
import usb.control.DataBuffer;
import usb.control.Log2;
import usb.control.SupportedDevices;
import usb.control.UsbController;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public final class FingerprintDevice {

    public static FingerprintDevice instance = null;
    public static UsbController usbController = null;
    public static BulkTransport commandChannel = null;

    public static DeviceSettings settings;

    public static boolean verbose = false;

    public class CaptureState {
        public int width = 640;
        public int height = 480;

        public boolean waitingAck = false;
        public int commandType;

        public boolean ready = false;
        public boolean captured = false;
        public CaptureListener pendingResult = null;
        public Object pendingPayload;
        public int operationMode;
        public byte extraMode;
        public byte eyeSubtype = 0;

        public CaptureStatus detector = new CaptureStatus(0);
    }

    public ArrayList<String> deviceIds = null;
    public ArrayList<Integer> deviceHandles = null;
    public int deviceCount = 0;

    public DataBuffer dataBuffer = null;
    public CaptureState captureState = null;
    public DataBuffer galleryBuffer = null;
    public DataBuffer templateBuffer = null;
    public DataBuffer imageBuffer = null;
    public DataBuffer[] imageBuffers = null;
    public DataBuffer sensorBuffer = null;

    public CaptureThread captureThread = null;

    public boolean hasExtendedSupport = false;

    public ImageFrame[] frameSlots = null;
    public ByteData[] templateSlots = null;
    public ImageFrame[] extraFrameSlots = null;
    public FingerSlot[] fingerSlots = null;

    public int firmwareVersion = 0;

    public int[] supportedVersions = {2, 3, 4};

    public CaptureCallback defaultCallback = new CaptureCallback() {
    };

    public FingerprintDevice() {
        settings = new DeviceSettings(1, false, 115200, false, false);

        deviceIds = new ArrayList<>();
        deviceHandles = new ArrayList<>();

        dataBuffer = new DataBuffer();
        dataBuffer.data = new byte[700416];
        dataBuffer.length = dataBuffer.data.length;
        captureState = new CaptureState();
        galleryBuffer = new DataBuffer();
        templateBuffer = new DataBuffer();
        imageBuffer = new DataBuffer();
        imageBuffers = new DataBuffer[2];
        frameSlots = new ImageFrame[2];
        templateSlots = new ByteData[2];
        fingerSlots = new FingerSlot[2];
        extraFrameSlots = new ImageFrame[2];

        for (int i = 0; i < 2; i++) {
            imageBuffers[i] = new DataBuffer();
            frameSlots[i] = new ImageFrame();
            templateSlots[i] = new ByteData();
            fingerSlots[i] = new FingerSlot();
            extraFrameSlots[i] = new ImageFrame();
        }

        sensorBuffer = new DataBuffer();
    }

    public static synchronized FingerprintDevice getInstance(Context context) {

        if (null == instance) {
            instance = new FingerprintDevice();
            ErrorCode result = new ErrorCode(0);
            if (null == usbController) {
                usbController = new UsbController(context, false);
                commandChannel = new BulkTransport(usbController);
            }

            if (!instance.allocateBuffers()) {
                result.value = 12;
            }

            Log2.debugLog("initialize APIS");
            Log2.writeLog("initialize APIS", 4);
        }
        return instance;
    }

    private boolean allocateBuffers() {

        if (!this.galleryBuffer.allocate(180000))
            return false;

        if (!this.templateBuffer.allocate(32256))
            return false;

        return true;
    }

    public final ErrorCode setupSensor(DeviceHandle session) {

        ErrorCode result = new ErrorCode();
        int productValue = -1;
        int productId = this.usbController.productIds.get(this.usbController.findIndexByFd(session.id));

        switch (productId) {
            case 61441:
            case 61442:
                productValue = 50331648;
                break;
            case 61445:
                productValue = 50397184;
                break;
            default:
                break;
        }

        this.hasExtendedSupport = (productValue & 65536) == 65536;

        if (verbose) {
            commandChannel.executeCommand((short) 8202, 0, 0, session.id);

            ByteBuffer byteBuffer = ByteBuffer.allocate(1);
            byteBuffer.put((byte) 0);
            byteBuffer.flip();

            commandChannel.setCommandData(byteBuffer.array(), byteBuffer.limit());
            commandChannel.executeCommand((short) 8203, 1, 0, session.id);
            commandChannel.executeCommand((short) -28667, 0, 0, session.id);
        }

        return result;
    }

    public synchronized ErrorCode setPowerMode(DeviceHandle session, PowerMode mode, int time) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        sendWaitCommand(session, new LedId(4), false, 1000);

        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + 1);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(mode.byteValue());
        byteBuffer.putInt(time);
        byteBuffer.flip();

        commandChannel.setCommandData(byteBuffer.array(), byteBuffer.array().length);

        result = commandChannel.executeCommand((short) 16389, byteBuffer.array().length, 0, session.id);

        if (result.value == 0) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            if (mode.value == 4) {
                closeDevice(session);
            }
        }

        return result;
    }

    public synchronized ErrorCode startCapture(DeviceHandle session, CaptureMode options, int quality,
                                                   QualityMode qualityMode, CaptureOperationMode operationMode, EyeSubtype eyeSubtype, boolean returnImage, CaptureListener listener) {
        byte getPayload;
        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (!isInitialized()) {
            result.value = 12289;
            return result;
        }

        if (options == null || qualityMode == null || operationMode == null) {
            result.value = 15;
            return result;
        }

        if (this.captureThread != null) {
            this.captureThread.waitFor(-1);
        }

        this.stopCapture(session);

        if (!(operationMode.value != 1 && operationMode.value != 2
                || qualityMode.value != 1 && qualityMode.value != 2 && qualityMode.value != 3
                || quality <= 0 || quality > 600
                || options.value != 1 && options.value != 2
                || firmwareVersion <= 131099 && operationMode.value == 2
                || (this.hasExtendedSupport && eyeSubtype.value != 2 && eyeSubtype.value != 1
                && eyeSubtype.value != 0 && eyeSubtype.value != 3)
                || !this.hasExtendedSupport && eyeSubtype.value != 0)) {

            this.captureState.pendingResult = null;
            this.captureState.pendingPayload = null;
            if (!returnImage) {
                getPayload = '\u0000';
            } else {
                getPayload = '\u0001';
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(7);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put((byte) options.value);
            this.captureState.commandType = options.value;
            byteBuffer.putShort((short) quality);
            byteBuffer.put((byte) qualityMode.value);
            byteBuffer.put((byte) operationMode.value);
            this.captureState.operationMode = operationMode.value;

            byteBuffer.put(getPayload);
            this.captureState.extraMode = getPayload;

            byteBuffer.put((byte) eyeSubtype.value);
            this.captureState.eyeSubtype = (byte) eyeSubtype.value;

            byteBuffer.flip();

            commandChannel.setCommandData(byteBuffer.array(), byteBuffer.limit());

            this.captureState.waitingAck = true;
            this.captureState.pendingResult = null;
            result = commandChannel.executeCommand((short) 8201, byteBuffer.limit(), 0, session.id);
            if (result.value != 0) {
                return result;
            }

            this.captureState.captured = true;
            if (this.captureState.pendingResult != null) {

                if (this.captureThread == null) {
                    this.captureThread = new CaptureThread();
                }

                captureThread.running = false;
                captureThread.callback = this.defaultCallback;
                captureThread.target = this;
                captureThread.running = true;
                captureThread.session = session;
                captureThread.start();
            }

            return result;
        } else {
            result.value = 15;
            return result;
        }
    }

    public synchronized ErrorCode stopCapture(DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (!isInitialized()) {
            result.value = 12289;
            return result;
        }

        if (captureState.captured) {
            captureState.captured = false;
            result = commandChannel.executeCommand((short) 8202, 0, 0, session.id);
        } else {
            result.value = 12291;
        }

        if (this.captureThread != null) {
            captureThread.waitFor(-1);
        }

        this.captureThread = null;
        return result;
    }

    public synchronized ErrorCode deleteEnrollment(DeviceHandle session, String id) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (id == null) {
            return commandChannel.executeCommand((short) -32747, 0, 0, session.id);
        }

        result.value = validateId(id);
        if (result.value != 0) {
            return result;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(commandChannel.commandBlock.data);
        byteBuffer.put(id.getBytes());
        byteBuffer.put((byte) 0);
        result = commandChannel.executeCommand((short) -32748, byteBuffer.position(), 0, session.id);

        return result;
    }

    public int validateId(String id) {
        final int MAX_ID_LENGTH = 31;

        if (id == null || id.isEmpty() || id.length() > MAX_ID_LENGTH) {
            Log2.writeLog(String.format("Exceed maximum of %d of length of ID: '%s'", 32, id), 4);
            return 15;
        } else {
            String regex = "^[A-Za-z0-9]*$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(id);
            if (!matcher.matches()) {
                Log2.writeLog(String.format("ID must only contain alphanumeric characters: '%s'", id), 4);
                return 15;
            }
        }

        return 0;
    }

    public ErrorCode getFingerprintFlag(DeviceHandle session, IntRef flag) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        flag.value = this.hasExtendedSupport ? 1 : 0;
        return result;
    }

    public final boolean isInitialized() {
        return captureState != null && captureState.ready;
    }

    public synchronized ErrorCode closeDevice(DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        int index = findDeviceHandle(session);
        if (index < 0) {
            result.value = 14;
            return result;
        }

        commandChannel.slot = 1;
        if (captureState.ready)
            deinitCamera(session);

        sendWaitCommand(session, new LedId(4), false, 1000);
        commandChannel.slot = 0;

        usbController.closeDevice(session.id);
        deviceHandles.remove(index);
        deviceIds.remove(index);

        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public synchronized ErrorCode resetSensor(DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        commandChannel.slot = 100;
        result = commandChannel.executeCommand((short) -32746, 0, 0, session.id);
        commandChannel.slot = 10;

        return result;
    }

    public synchronized ErrorCode sendWaitCommand(DeviceHandle session, LedId value, boolean useTimeout, int timeout) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (value.value != 3 && value.value != 6 && value.value != 4
                && value.value != 10 || useTimeout && (timeout > 600000 || timeout < 0)) {
            result.value = 15;
            return result;
        }

        int flags = value.value - 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) flags);
        byteBuffer.put(!useTimeout ? (byte) 0 : (byte) 1);
        byteBuffer.putInt(timeout);
        byteBuffer.flip();

        commandChannel.setCommandData(byteBuffer.array(), byteBuffer.limit());
        result = commandChannel.executeCommand((short) 20481, 6, 0, session.id);
        return result;
    }

    public synchronized ErrorCode deinitCamera(DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (!isInitialized()) {
            result.value = 12289;
            return result;
        }

        if (this.captureState.captured) {
            this.stopCapture(session);
            this.captureState.captured = false;
        }

        this.captureState.ready = false;
        result = commandChannel.executeCommand((short) 8199, 0, 0, session.id);
        return result;
    }

    /**
     * @param session    DeviceHandle
     * @param enrollmeId String
     * @return ErrorCode
     */
    public synchronized ErrorCode enrollCapture(DeviceHandle session, String enrollmeId) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        result.value = validateId(enrollmeId);
        if (result.value != 0) {
            Log2.writeLog(String.format("enrollCapture. Validate Id failed: '%s'", enrollmeId), 4);
            return result;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(commandChannel.commandBlock.data);
        byteBuffer.put(enrollmeId.getBytes());
        byteBuffer.put((byte) '\u0000');
        result = commandChannel.executeCommand((short) -32761, byteBuffer.position(), 0, session.id);

        return result;
    }

    public final int findDeviceHandle(DeviceHandle session) {

        Log2.writeLog("-->findDeviceHandle", 4);
        if (session == null)
            return -1;

        for (int i = 0; i < deviceHandles.size(); i++) {
            if (deviceHandles.get(i) == session.id) {
                return i;
            }
        }

        Log2.writeLog("<--findDeviceHandle", 4);
        return -1;
    }

    /**
     * @param session  DeviceHandle
     * @param receiver CaptureStatus
     * @return ErrorCode
     */
    public synchronized ErrorCode readImage(DeviceHandle session, CaptureStatus receiver) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        return readImageBuffer(session, receiver);
    }

    public final ErrorCode readImageBuffer(DeviceHandle session, CaptureStatus receiver) {
        ErrorCode result = new ErrorCode();
        if (receiver == null) {
            result.value = 15;
            return result;
        } else {
            result = commandChannel.executeCommand((short) 8206, 0, 1, session.id);
            if (result.value == 0) {
                byte[] lengthBuffer = new byte[1];

                receiver.setValue(0);
                commandChannel.getResponse(lengthBuffer, lengthBuffer.length);
                receiver.setValue(lengthBuffer[0]);
            }
            return result;
        }
    }

    /**
     * Get device configuration
     *
     * @param session device session
     * @param config  holder for the configuration response
     * @return result of the command
     */
    public synchronized ErrorCode getDeviceConfig(DeviceHandle session, CameraSettings config) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        result = commandChannel.readTransferLength((short) 4288, 0, 4, dataBuffer, session.id);
        if (result.value != 0) {
            return result;
        }

        if (dataBuffer.length < 20) {
            result.value = 10;
            return result;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(dataBuffer.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        /* 1 byte */
        config.brightness = byteBuffer.get();

        /* 1 byte */
        config.autoGain = byteBuffer.get() != 0;

        /* 4 bytes */
        config.exposure = byteBuffer.getFloat();

        /* 4 bytes */
        config.gamma = byteBuffer.getFloat();

        /* 1 byte */
        config.sharpen = byteBuffer.get() != 0;

        /* 1 byte */
        config.denoise = byteBuffer.get() != 0;

        /* 1 byte */
        config.streamingEnabled = byteBuffer.get() != 0;

        /* 1 byte */
        config.mirror = byteBuffer.get();

        /* 1 byte */
        config.rotation = byteBuffer.get();

        /* 1 byte */
        config.threshold = byteBuffer.get();

        /* 4 bytes */
        config.frameRate = byteBuffer.getInt();

        if (firmwareVersion > 131099) {

            /* 1 byte */
            config.priority = byteBuffer.get();

            /* 1 byte */
            config.invert = byteBuffer.get() != 0;

            /* 4 bytes */
            config.scale = byteBuffer.getFloat();

            /* 4 bytes */
            config.offset = byteBuffer.getFloat();

            if (firmwareVersion >= 262144) {

                /* 1 byte */
                config.enhance = byteBuffer.get() != 0;

                /* 1 byte */
                config.quality = byteBuffer.get();

                /* 2 bytes */
                config.timeoutMs = byteBuffer.getShort();
            }

            byte[] reserved = new byte[12];
            for (int i = 0; i < reserved.length; i++) {
                reserved[i] = byteBuffer.get();
            }
        } else {
            config.priority = 0;
            config.invert = false;
            config.scale = 0;
            config.offset = 0;
        }

        return result;
    }

    public synchronized ErrorCode getDeviceInfo(DeviceHandle session, ScannerInfo info) {

        Log2.writeLog("-->getDeviceInfo", 4);
        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        int productValue;
        int index = usbController.findIndexByFd(session.id);
        int productId = usbController.productIds.get(index);

        info.product.setValue(productId);
        SupportedDevices.productNameOf(productId);
        switch (info.product.value) {
            case 61441:
            case 61442:
                productValue = 50331648;
                break;
            case 61445:
                productValue = 50397184;
                break;
            default:
                productValue = -1;
                break;
        }

        if (productValue == -1) {
            result.value = 23;
            return result;
        }

        result = commandChannel.readTransferLength((short) 4101, 0, 4, dataBuffer, session.id);
        if (result.value != 0) {
            return result;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(dataBuffer.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int offset = byteBuffer.getInt() + 4;
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }
        byteBuffer.position(offset);

        int bufferSize = 16;
        byte[] serialNumber = new byte[bufferSize];

        /* sn length */
        int serialNumberLength = byteBuffer.getInt();
        offset += 4;
        if (offset + serialNumberLength > dataBuffer.length) {
            result.value = 10;
            return result;
        }

        bufferSize = serialNumberLength > bufferSize ? bufferSize : serialNumberLength;
        int i = 0;
        while (i < bufferSize) {
            serialNumber[i] = byteBuffer.get();
            ++offset;
            ++i;
        }

        try {
            info.serialNumber = new String(serialNumber, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            info.serialNumber = "-";
        }

        int skip = offset + serialNumberLength - bufferSize;
        byteBuffer.position(skip);
        byteBuffer.getShort();
        offset = skip + 2;
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }

        byteBuffer.getInt();
        byteBuffer.getInt();
        offset += 8;
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }
        offset = offset + 4 + byteBuffer.getInt();
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }
        byteBuffer.position(offset);

        byteBuffer.getInt();
        byteBuffer.getInt();
        offset += 8;
        offset = offset + 4 + byteBuffer.getInt();
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }
        byteBuffer.position(offset);

        byteBuffer.getInt();
        byteBuffer.getInt();
        offset += 8;
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }

        info.firmwareMajor = byteBuffer.getInt();
        info.firmwareMinor = byteBuffer.getInt();
        byteBuffer.getInt();
        offset = offset + 4 + 4 + 4;
        if (offset > dataBuffer.length) {
            result.value = 10;
            return result;
        }

        Log2.writeLog("<--getDeviceInfo", 4);
        return result;
    }

    public ErrorCode readDeviceVersion(DeviceHandle session, IntRef deviceVersion, IntRef realVersion) {

        ErrorCode result = new ErrorCode();
        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        DataBuffer buffer = new DataBuffer();
        buffer.data = new byte[4];

        Log2.writeLog("USB_GET_DEVICE_VERSION", Log2.INFORMATION);
        int len = usbController.ioctl(20, buffer, session.id);
        if (len < 0) {
            result.value = 8;
            Log2.writeLog("USB_GET_DEVICE_VERSION failed", Log2.INFORMATION);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        /* get firmware version */
        int version = deviceVersion.value = byteBuffer.getInt();

        if (result.value == 0 && version == 196631) {

            buffer = new DataBuffer();
            buffer.data = new byte[4];
            buffer.data[0] = 0;
            buffer.data[1] = 0;
            buffer.data[2] = 0;
            buffer.data[3] = 0;

            Log2.writeLog("USB_GET_REAL_VERSION", Log2.INFORMATION);

            /* try to get real firmware version */
            len = usbController.ioctl(225, buffer, session.id);
            if (len < 0) {
                realVersion.value = 0;
                Log2.writeLog("USB_GET_REAL_VERSION failed", Log2.INFORMATION);
            } else {
                byteBuffer = ByteBuffer.wrap(buffer.data);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                realVersion.value = byteBuffer.getInt();
            }
        }

        return result;
    }

    public synchronized ErrorCode captureTemplate(DeviceHandle session, IsoRevision templateType,
                                                      ImageFormat mode, ImageKind format, byte val1, EyeSubtype eyeSubtype, ByteData result) {
        int templateTypeV;
        int templateSize;
        ErrorCode commandResult = new ErrorCode(0);
        if (usbController == null) {
            commandResult.value = 1;
            return commandResult;
        }

        if (findDeviceHandle(session) < 0) {
            commandResult.value = 14;
            return commandResult;
        }

        if (!usbController.isOpen()) {
            commandResult.value = 4;
            return commandResult;
        }

        /* fixed-size template formats carry their size instead of the caller's value */
        if (format.value == 4103) {
            templateTypeV = 3;
            templateSize = 1536;
        } else if (format.value == 4104) {
            templateTypeV = 3;
            templateSize = 2560;
        } else if (format.value == 4105) {
            templateTypeV = 3;
            templateSize = 3584;
        } else if (format.value == 4106) {
            templateTypeV = 3;
            templateSize = 5120;
        } else if (format.value == 4107) {
            templateTypeV = 3;
            templateSize = 2048;
        } else if (format.value == 4108) {
            templateTypeV = 3;
            templateSize = 7168;
        } else if (format.value == 4109) {
            templateTypeV = 3;
            templateSize = 10240;
        } else {
            templateSize = val1;
            templateTypeV = 2;
        }

        if (3 == templateTypeV && mode.value != 10) {
            commandResult.value = 15;
            return commandResult;
        }

        byte[] templateId = new byte[9];

        return this.identifyTemplate(session, templateType, mode, format, (byte) templateTypeV, templateSize, eyeSubtype,
                templateId, result, false, null);
    }

    public synchronized ErrorCode listFingers(DeviceHandle session, ArrayList<FingerSlot> fslot, IntRef result) {

        ErrorCode executeResult = new ErrorCode(0);
        if (usbController == null) {
            executeResult.value = 1;
            return executeResult;
        }

        if (findDeviceHandle(session) < 0) {
            executeResult.value = 14;
            return executeResult;
        }

        if (!usbController.isOpen()) {
            executeResult.value = 4;
            return executeResult;
        }

        fslot.clear();
        result.value = this.hasExtendedSupport ? 2 : 1;

        this.fingerSlots[0].id = 0;
        this.fingerSlots[0].status = 0;
        this.fingerSlots[1].id = 0;
        this.fingerSlots[1].status = 0;

        executeResult = commandChannel.executeCommand((short) 8209, 1, 2, session.id);

        ByteBuffer byteBuffer = ByteBuffer.wrap(commandChannel.responseBlock.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (executeResult.value == 0 || executeResult.value == 12296) {

            /* 1 byte */
            this.fingerSlots[0].id = byteBuffer.get();

            /* 1 byte */
            this.fingerSlots[0].status = byteBuffer.get();
        } else if (executeResult.value == 12295) {

            /* 1 byte */
            this.fingerSlots[1].id = byteBuffer.get();

            /* 1 byte */
            this.fingerSlots[1].status = byteBuffer.get();
        }

        if (executeResult.value == 0 && this.hasExtendedSupport) {
            if (4 > commandChannel.responseBlock.header.dataLength - 88 + 76) {
                executeResult.value = 10;
                return executeResult;
            }

            /* 1 byte */
            this.fingerSlots[1].id = byteBuffer.get();

            /* 1 byte */
            this.fingerSlots[1].status = byteBuffer.get();
        }

        if (this.hasExtendedSupport) {
            if (executeResult.value == 0 || executeResult.value == 12296 || executeResult.value == 12295) {
                fslot.add(this.fingerSlots[0]);
                fslot.add(this.fingerSlots[1]);
            }
        } else if (executeResult.value == 0) {
            fslot.add(this.fingerSlots[0]);
        }

        return executeResult;
    }

    public synchronized ErrorCode readImageSlots(DeviceHandle session, ArrayList<ImageFrame> imageSlots,
                                                     IntRef count, CaptureStatus receiver) {

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        return readImageSlotsInternal(session, imageSlots, count, receiver);
    }

    public final ErrorCode readImageSlotsInternal(DeviceHandle session, ArrayList<ImageFrame> imageSlots,
                                                      IntRef count, CaptureStatus receiver) {

        ErrorCode result = new ErrorCode();
        if (imageSlots == null || count == null) {
            result.value = 15;
            return result;
        }

        if (!this.captureState.captured) {
            result.value = 12293;
            return result;
        }

        result = commandChannel.readTransferLength((short) 8207, 0, 12, this.imageBuffer, session.id);

        if (result.value != 0) {
            return result;
        }

        count.value = hasExtendedSupport ? 2 : 1;

        imageSlots.clear();

        ByteBuffer byteBuffer = ByteBuffer.wrap(this.imageBuffer.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (null != receiver) {
            receiver.setValue(byteBuffer.get());
        } else {
            byteBuffer.get();
        }
        /* 1 byte */
        byte type = (byte) (byteBuffer.get() & 0xff);
        /* 4 bytes */
        int width = byteBuffer.getInt();
        /* 4 bytes */
        int height = byteBuffer.getInt();

        for (int index = 0; index < count.value; ++index) {

            if (this.hasExtendedSupport && this.captureState.eyeSubtype == 2) {
                index = 1;
            }

            int calcIndex = this.captureState.eyeSubtype == 2 ? 0 : index;
            long pixelCount = (long) width * height;
            long sourceOffset = calcIndex * pixelCount + 10;
            if (width < 0 || height < 0 || this.frameSlots[index].pixels == null
                    || pixelCount > this.frameSlots[index].pixels.length
                    || sourceOffset + pixelCount > this.imageBuffer.data.length) {
                imageSlots.clear();
                result.value = 10;
                return result;
            }
            System.arraycopy(this.imageBuffer.data, (int) sourceOffset, this.frameSlots[index].pixels, 0, (int) pixelCount);

            this.frameSlots[index].imageFormat.setValue(type);

            this.frameSlots[index].width = width;
            this.frameSlots[index].height = height;
            imageSlots.add(this.frameSlots[index]);

            if (this.hasExtendedSupport
                    && (this.captureState.eyeSubtype == 2 || this.captureState.eyeSubtype == 1)) {
                break;
            }
        }

        if (result.value != 0) {
            for (int index = 0; index < imageSlots.size(); ++index) {
                imageSlots.get(index).width = 0;
                imageSlots.get(index).height = 0;
                imageSlots.get(index).pixels = null;
            }
        }

        return result;
    }

    public synchronized ErrorCode initCamera(DeviceHandle session, IntRef imageWidth, IntRef imageHeight) {

        Log2.writeLog("-->initCamera", 4);
        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            result.value = 14;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (this.captureState.ready) {
            result = this.deinitCamera(session);
            if (result.value == 8) {
                return result;
            }
        }

        result = commandChannel.executeCommand((short) 8195, 0, 8, session.id);
        if (result.value != 0) {
            return result;
        } else {

            byte[] response = new byte[8];
            commandChannel.getResponse(response, response.length);

            ByteBuffer byteBuffer = ByteBuffer.wrap(response);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int reportedWidth = byteBuffer.getInt();
            int reportedHeight = byteBuffer.getInt();
            if (reportedWidth < 0 || reportedHeight < 0
                    || ((long) reportedWidth * reportedHeight + 1024) * 2 > Integer.MAX_VALUE) {
                result.value = 10;
                return result;
            }
            this.captureState.width = reportedWidth;
            this.captureState.height = reportedHeight;
            imageWidth.value = this.captureState.width;
            imageHeight.value = this.captureState.height;

            if (!this.imageBuffer.allocate(this.captureState.width * this.captureState.height * 2 + 10)) {
                result.value = 12;
                return result;
            } else {
                for (int index = 0; index < 2; ++index) {
                    if (!this.imageBuffers[index].allocate((this.captureState.width * this.captureState.height + 1024) * 2)) {
                        result.value = 12;
                        return result;
                    }

                    this.frameSlots[index].pixels = new byte[this.captureState.width * this.captureState.height];
                }

                if (!this.sensorBuffer.allocate(this.captureState.width * this.captureState.height * 2)) {
                    result.value = 12;
                    return result;
                } else {
                    this.captureState.ready = true;
                    Log2.writeLog("<--initCamera", 4);
                    return result;
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public ErrorCode getGalleryInfo(DeviceHandle session, short cmd, short group, ArrayList<String> ids, IntRef countRef, IntRef usedCountRef, IntRef maxCountRef) {

        ErrorCode result = new ErrorCode(0);
        if (group > 0) {
            commandChannel.slot = (byte) group;
        }

        if (this.firmwareVersion > 131099) {
            byte[] mode;
            if (ids == null) {
                mode = new byte[]{0};
            } else {
                mode = new byte[]{1};
            }

            commandChannel.setCommandData(mode, 1);
            result = commandChannel.executeCommand(cmd, mode.length, 16, session.id);
        } else {
            result = commandChannel.executeCommand(cmd, 0, 16, session.id);
        }

        if (group > 0) {
            commandChannel.slot = 10;
        }

        int len;
        if (result.value != 0 && result.value != 16387) {
            if (Log2.debugEnabled) {
                Log2.writeLog(String.format("internalGetGalleryInfo: executeSimple(cmd = %d) return %s",
                        cmd, result.toString()), 4);
            }

            return result;
        } else {
            if (ids != null) {
                ids.clear();
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(commandChannel.responseBlock.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int idsCount = byteBuffer.getInt();
            if (countRef != null) {
                countRef.value = idsCount;
            }

            int usedCount = byteBuffer.getInt();
            if (usedCountRef != null) {
                usedCountRef.value = usedCount;
            }

            int maxCount = byteBuffer.getInt();
            if (maxCountRef != null) {
                maxCountRef.value = maxCount;
            }

            int idsListSize = byteBuffer.getInt();
            if (Log2.debugEnabled) {
                Log2.writeLog(String.format("internalGetGalleryInfo(cmd = %d). executeSimple() success: numOfIds=%d, usedSlots=%d, maxSlots=%d, nIDsListSize=%d",
                        cmd, idsCount, usedCount, maxCount, idsListSize), 4);
            }

            if (idsCount == 0) {
                return result;
            } else if (this.firmwareVersion > 131099 && ids == null) {
                return result;
            } else {
                this.galleryBuffer.length = idsListSize;
                len = this.usbController.read(this.galleryBuffer, session.id);
                if (len < 0) {
                    result.value = 8;
                    return result;
                } else if (len != idsListSize) {
                    result.value = 10;
                    return result;
                } else {
                    if (ids != null) {
                        ids.clear();
                        String[] idsArr = (new String(galleryBuffer.data, 0, galleryBuffer.length)).split("\u0000");
                        for (int i = 0; i < idsArr.length; ++i) {
                            ids.add(idsArr[i]);
                        }
                    }

                    return result;
                }
            }
        }
    }

    public ErrorCode captureSample(DeviceHandle session, ImageKind format, ImageFormat processMode, byte minQuality, int val2, ArrayList<ImageFrame> slots, boolean onlySlots, ByteData slot, ArrayList<ByteData> templates, IntRef resultByteLength) {

        ErrorCode result = new ErrorCode(0);
        IntRef bufferIndex = new IntRef();

        if (format == null || processMode == null) {
            result.value = 15;
            return result;
        }

        if (format.value != 1 && format.value != 2 && format.value != 3 && format.value != 7) {
            result.value = 15;
            return result;
        }

        if (processMode.value != 2 && processMode.value != 10 && processMode.value != 130
                && processMode.value != 138) {
            result.value = 15;
            return result;

        }

        if (onlySlots) {
            result.value = 15;
            return result;
        }

        if (!onlySlots && (slots == null || resultByteLength == null)) {
            result.value = 15;
            return result;
        }

        if (this.firmwareVersion <= 131099) {
            if (minQuality != 2) {
                result.value = 15;
                return result;
            }
        } else if (processMode.value == 10 || processMode.value == 138) {
            if (minQuality != 2 && minQuality != 1 && minQuality != 3) {
                result.value = 15;
                return result;
            }
        }

        if (processMode.value == 10 || processMode.value == 138) {
            if ((minQuality == 2 || minQuality == 1) && (val2 < 1 || val2 > 100)) {
                result.value = 15;
                return result;
            }

            if (minQuality == 3 && val2 < 1536.0D) {
                result.value = 15;
                return result;
            }
        }

        this.dataBuffer.length = 0;

        int getPayload = format.byteValue();
        int getExtra = processMode.byteValue();
        Integer getFlags = null;
        int getDataLength = 0;
        int byteBufferPosition;

        if (this.firmwareVersion <= 131099) {
            getDataLength = val2;
        } else {
            getFlags = (int) minQuality;
            getDataLength = val2;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(this.commandChannel.commandBlock.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        /* 1 byte */
        byteBuffer.put((byte) getPayload);
        /* 1 byte */
        byteBuffer.put((byte) getExtra);
        if (getFlags != null) {
            /* 1 byte */
            byteBuffer.put(getFlags.byteValue());
            /* 4 bytes */
            byteBuffer.putInt(getDataLength);
        } else {
            /* 1 byte */
            byteBuffer.put((byte) getDataLength);
        }

        if (this.hasExtendedSupport) {
            /* 1 byte */
            byteBuffer.put((byte) 0);
        }

        byteBufferPosition = byteBuffer.position();
        byteBuffer = ByteBuffer.wrap(this.commandChannel.commandBlock.data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.position(byteBufferPosition);

        /* 4 bytes */
        if (onlySlots) {
            byteBuffer.putInt(0);
        }

        int i;
        for (i = 0; i < 2; ++i) {
            this.extraFrameSlots[i].pixels = null;
            this.extraFrameSlots[i].width = 0;
            this.extraFrameSlots[i].height = 0;
            this.templateSlots[i].data = null;
        }

        resultByteLength.value = !this.hasExtendedSupport ? 1 : 2;

        if (onlySlots) {
            result = this.readResponse(true, byteBuffer.position(), onlySlots, this.imageBuffers[0],
                    bufferIndex, null, this.templateSlots[0], session);
        } else {
            result = this.readResponse(true, byteBuffer.position(), onlySlots, this.imageBuffers[0],
                    bufferIndex, this.extraFrameSlots[0], null, session);
        }

        if (result.value == 0 || result.value == 12296 || result.value == 12295) {
            if (this.hasExtendedSupport && result.value != 12296) {
                if (result.value == 12295) {
                    if (onlySlots) {
                        this.templateSlots[1].data = this.templateSlots[0].data;
                        this.templateSlots[0].data = null;
                    } else {
                        this.extraFrameSlots[1].pixels = this.extraFrameSlots[0].pixels;
                        this.extraFrameSlots[1].imageFormat = this.extraFrameSlots[0].imageFormat;
                        this.extraFrameSlots[1].imageKind = this.extraFrameSlots[0].imageKind;
                        this.extraFrameSlots[1].width = this.extraFrameSlots[0].width;
                        this.extraFrameSlots[1].height = this.extraFrameSlots[0].height;
                        this.extraFrameSlots[0].pixels = null;
                        this.extraFrameSlots[0].width = 0;
                        this.extraFrameSlots[0].height = 0;
                    }
                } else if (onlySlots) {
                    result = this.readResponse(false, byteBuffer.position(), onlySlots, this.imageBuffers[0],
                            bufferIndex, null, this.templateSlots[1], session);
                } else {
                    result = this.readResponse(false, byteBuffer.position(), onlySlots, this.imageBuffers[0],
                            bufferIndex, this.extraFrameSlots[1], null, session);
                }
            }

            if (result.value == 0 || result.value == 12296 || result.value == 12295) {
                if (onlySlots) {
                    throw null;
                } else {
                    slots.clear();
                    if (this.hasExtendedSupport) {
                        slots.add(this.extraFrameSlots[0]);
                        slots.add(this.extraFrameSlots[1]);
                    } else {
                        slots.add(this.extraFrameSlots[0]);
                    }

                    return result;
                }
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    public ErrorCode identifyTemplate(DeviceHandle session, IsoRevision templateType, ImageFormat mode, ImageKind format, byte val1, int val2, EyeSubtype eyeSubtype, byte[] id, ByteData slot, boolean base64, ByteData result) {

        ErrorCode executeResult = new ErrorCode();
        if (templateType != null && slot != null && eyeSubtype != null) {

            if (templateType.value != 1 && templateType.value != 2) {
                executeResult.value = 15;
                return executeResult;
            }

            if (mode.value != 2 && mode.value != 10) {
                executeResult.value = 15;
                return executeResult;
            }

            if (format.value != 1 && format.value != 2 && format.value != 3 && format.value != 7 && format.value != 4103
                    && format.value != 4104 && format.value != 4105 && format.value != 4106
                    && format.value != 4107 && format.value != 4108 && format.value != 4109) {

                executeResult.value = 15;
                return executeResult;
            }

            if (templateType.value == 1 && format.value != 1 && format.value != 2) {
                executeResult.value = 15;
                return executeResult;
            }

            if (eyeSubtype.value != 2 && eyeSubtype.value != 1 && eyeSubtype.value != 0 && (
                    !this.hasExtendedSupport || eyeSubtype.value != 3)) {

                executeResult.value = 15;
                return executeResult;
            }

            if (this.firmwareVersion <= 131099) {
                if (val1 != 2) {
                    executeResult.value = 15;
                    return executeResult;
                }
            } else if (mode.value == 138 || mode.value == 10) {
                if (val1 != 2 && val1 != 1 && val1 != 3) {
                    executeResult.value = 15;
                    return executeResult;
                }
            }

            if (mode.value == 10) {
                if ((val1 == 2 || val1 == 1) && (val2 < 1 || val2 > 100)) {
                    executeResult.value = 15;
                    return executeResult;
                }

                if (val1 == 3 && val2 < 1536.0D) {
                    executeResult.value = 15;
                    return executeResult;
                }
            }

            Frame frame = new Frame();
            frame.command = (int) ((byte) templateType.value);

            int command;
            if (format.value != 4103 && format.value != 4104 && format.value != 4105 && format.value != 4106 && format.value != 4107 && format.value != 4108 && format.value != 4109) {
                command = format.value & 255;
                frame.subCommand = (int) ((byte) command);
            } else {
                frame.subCommand = 7;
            }

            frame.flags = (int) ((byte) mode.value);
            byte[] payload;
            if (this.firmwareVersion <= 131099) {
                frame.dataValue = val2;
            } else {
                frame.extra = (int) ((byte) eyeSubtype.value);
                frame.dataLength = (int) val1;
                frame.dataValue = val2;
                if (templateType.value != 1) {
                    payload = id;
                } else {
                    payload = new byte[9];

                    for (command = 0; command < payload.length; ++command) {
                        payload[command] = (byte) -1;
                    }
                }

                frame.payload = payload;
            }

            if (base64) {
                command = frame.serialize(this.commandChannel.commandBlock.data);
                ByteBuffer byteBuffer = ByteBuffer.wrap(this.commandChannel.commandBlock.data);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.position(command);
                byteBuffer.putInt(0);
                executeResult = this.commandChannel.readTransferLength((short) 8213, byteBuffer.position(), 4, this.dataBuffer, session.id);
            } else {
                command = frame.serialize(this.commandChannel.commandBlock.data);
                executeResult = this.commandChannel.readTransferLength((short) 8212, command, 4, this.dataBuffer, session.id);
            }

            if (executeResult.value == 0 || executeResult.value == 12296 || executeResult.value == 12295) {
                payload = new byte[this.dataBuffer.length];
                System.arraycopy(this.dataBuffer.data, 0, payload, 0, payload.length);
                slot.data = payload;
            } else {
                slot.data = null;
            }

            return executeResult;
        } else {
            executeResult.value = 15;
            return executeResult;
        }
    }

    public final ErrorCode readResponse(boolean first, int length, boolean onlySlots, DataBuffer buffer, IntRef bufferIndex, ImageFrame imageSlot, ByteData templateSlot, DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        int templateSize = 0;
        if (first) {
            if (onlySlots) {
                result = this.commandChannel.readData((short) 8205, length, 4, this.dataBuffer, buffer, session.id);
            } else {
                result = this.commandChannel.readTransferLength((short) 8204, length, 4, buffer, session.id);
            }
        }

        if (onlySlots) {
            if (result.value == 0 || result.value == 12296 || result.value == 12295) {
                if (bufferIndex.value < 0 || (long) bufferIndex.value + 4 > buffer.data.length) {
                    templateSlot.data = null;
                    result.value = 10;
                    return result;
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.put(buffer.data[bufferIndex.value]);
                byteBuffer.put(buffer.data[bufferIndex.value + 1]);
                byteBuffer.put(buffer.data[bufferIndex.value + 2]);
                byteBuffer.put(buffer.data[bufferIndex.value + 3]);
                byteBuffer.flip();
                int firstLength = byteBuffer.getInt();
                if (firstLength < 0 || (long) bufferIndex.value + firstLength + 8 > buffer.data.length) {
                    templateSlot.data = null;
                    result.value = 10;
                    return result;
                }
                templateSize = firstLength + 4;

                byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.put(buffer.data[bufferIndex.value + templateSize]);
                byteBuffer.put(buffer.data[bufferIndex.value + templateSize + 1]);
                byteBuffer.put(buffer.data[bufferIndex.value + templateSize + 2]);
                byteBuffer.put(buffer.data[bufferIndex.value + templateSize + 3]);
                byteBuffer.flip();
                int secondLength = byteBuffer.getInt();
                if (secondLength < 0
                        || (long) bufferIndex.value + templateSize + 4 + secondLength > buffer.data.length) {
                    templateSlot.data = null;
                    result.value = 10;
                    return result;
                }
                templateSize += 4 + secondLength;

                byte[] arr = new byte[templateSize];
                System.arraycopy(buffer.data, bufferIndex.value, arr, 0, templateSize);
                templateSlot.data = arr;
            } else {
                templateSlot.data = null;
            }

            bufferIndex.value += templateSize;
        } else if (result.value == 0 || result.value == 12296 || result.value == 12295) {

            if (bufferIndex.value < 0 || (long) bufferIndex.value + 10 > buffer.data.length) {
                imageSlot.pixels = null;
                imageSlot.width = 0;
                imageSlot.height = 0;
                result.value = 10;
                return result;
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            /* skip to the current image object */
            for (int index = 0; index < bufferIndex.value; ++index) {
                byteBuffer.get();
            }

            byte imageKind = byteBuffer.get();
            imageSlot.imageKind.setValue(imageKind);

            int temp = byteBuffer.get();
            if (temp < 0) {
                temp += 256;
            }

            imageSlot.imageFormat.setValue(temp);

            long pixelBytesLong;
            if (imageSlot.imageFormat.value == 2) {
                imageSlot.width = byteBuffer.getInt();
                imageSlot.height = byteBuffer.getInt();
                pixelBytesLong = (imageSlot.width < 0 || imageSlot.height < 0)
                        ? -1 : (long) imageSlot.width * imageSlot.height;
            } else {
                imageSlot.width = 0;
                imageSlot.height = 0;
                /* 4 bytes */
                pixelBytesLong = byteBuffer.getInt();
                /* 4 bytes */
                byteBuffer.getInt();
            }

            if (pixelBytesLong < 0 || (long) bufferIndex.value + 10 + pixelBytesLong > buffer.data.length) {
                imageSlot.pixels = null;
                imageSlot.width = 0;
                imageSlot.height = 0;
                result.value = 10;
                return result;
            }
            int pixelBytes = (int) pixelBytesLong;

            byte[] fileData = new byte[pixelBytes];
            System.arraycopy(buffer.data, bufferIndex.value + 10, fileData, 0, pixelBytes);
            imageSlot.pixels = fileData;
            bufferIndex.value = bufferIndex.value + 10 + pixelBytes;

        } else {

            imageSlot.pixels = null;
            imageSlot.width = 0;
            imageSlot.height = 0;
        }

        return result;
    }

    /**
     * @param deviceId device id
     * @param session  device session
     * @return command result
     */
    public synchronized ErrorCode openDevice(String deviceId, DeviceHandle session) {

        ErrorCode result = new ErrorCode(0);
        Log2.writeLog("openDevice", 4);
        Log2.debugLog("openDevice");

        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (deviceId == null || deviceId.isEmpty() || session == null) {
            result.value = 15;
            return result;
        }

        if (settings.comm.value == 1) {
            ArrayList<String> deviceIds = new ArrayList<>();

            if (this.deviceCount == 0) {
                result = this.enumerateDevices(deviceIds);
                if (result.value != 0) {
                    return result;
                }

                if (deviceIds.size() == 0) {
                    result.value = 2;
                    return result;
                }
            }

            for (int index = 0; index < this.deviceIds.size(); ++index) {
                if (this.deviceIds.get(index).equals(deviceId)) {
                    result.value = 5;
                    session.id = this.deviceHandles.get(index);
                    return result;
                }
            }

            if (this.deviceIds.size() >= 2) {
                result.value = 7;
                return result;
            }

            int code = usbController.openDevice(deviceId);
            if (code == 0) {
                int fd;

                int index = usbController.indexOfDeviceKey(deviceId);
                if (index >= 0 && index < 16
                        && usbController.connections[index] != null) {
                    fd = usbController.connections[index].getFileDescriptor();
                } else {
                    fd = 0;
                }

                if (fd == -1) {
                    result.value = 3;
                    return result;
                }

                this.deviceIds.add(deviceId);
                this.deviceHandles.add(fd);
                session.id = fd;
            } else if (code == -7) {
                result.value = 6;
            } else if (-8 == code) {
                result.value = 2;
            } else {
                result.value = 3;
            }
        } else {
            result.value = 3;
        }

        if (result.value == 0) {
            result = commandChannel.readTransferLength((short) 4101, 0, 4, this.dataBuffer, session.id);
            if (result.value != 0) {
                return result;
            }

            result = commandChannel.readTransferLength((short) 4101, 0, 4, this.dataBuffer, session.id);
            ByteBuffer byteBuffer = ByteBuffer.wrap(this.dataBuffer.data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int calcLength = byteBuffer.getInt() + 4;

            if (calcLength > this.dataBuffer.length) {
                result.value = 10;
                return result;
            }

            byteBuffer.position(calcLength);
            int bufferLength = 16;
            byte[] snBuffer = new byte[bufferLength];
            int responseLength = byteBuffer.getInt();
            calcLength += 4;
            if (calcLength + responseLength > this.dataBuffer.length) {
                result.value = 10;
                return result;
            }

            if (responseLength > bufferLength) {
                responseLength = bufferLength;
            }

            for (int index = 0; index < responseLength; ++index) {
                snBuffer[index] = byteBuffer.get();
            }

            try {
                String sn = new String(snBuffer, "UTF-8");
                if (!a.b.h.a.p.j(sn)) {
                    result.value = 24;
                    return result;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        if (result.value == 0) {
            IntRef deviceVersion = new IntRef();
            IntRef realVersion = new IntRef();

            this.firmwareVersion = 0;
            result = readDeviceVersion(session, deviceVersion, realVersion);

            if (result.value == 0) {
                if (realVersion.value != 0) {
                    this.firmwareVersion = realVersion.value;
                } else {
                    this.firmwareVersion = deviceVersion.value;
                }
                this.commandChannel.firmwareVersion = this.firmwareVersion;

                deviceVersion.value = this.firmwareVersion;
                Log2.writeLog("deviceversion: " + deviceVersion.toString(), 2);
                Log2.writeLog("realVersion: " + realVersion.toString(), 2);

                int majorFirmwareVersion = ((deviceVersion.value & -65536) >> 16);

                if (((this.firmwareVersion & -65536) > 0)) {

                    result.value = 18;
                    for (int i = 0; i < supportedVersions.length; i++) {
                        if (majorFirmwareVersion == supportedVersions[i]) {
                            result.value = 0;
                            break;
                        }
                    }

                }
            }
        }

        if (result.value == 0) {
            this.setupSensor(session);
        }

        return result;
    }

    public synchronized ErrorCode enumerateDevices(ArrayList<String> deviceKeys) {

        ErrorCode commandResult = new ErrorCode(0);
        deviceCount = 0;
        if (usbController == null) {
            commandResult.value = 1;
            return commandResult;
        } else if (settings.comm.value == 2) {
            commandResult.value = 20;
            return commandResult;
        } else {

            int result = usbController.enumerate(deviceKeys);
            if (result == 0) {
                deviceCount = deviceKeys.size();
                if (deviceKeys.size() == 0) {
                    commandResult.value = 2;
                }
            } else {
                commandResult.value = 4351;
                deviceKeys.clear();
            }

            usbController.closeAll();

            deviceIds.clear();
            deviceHandles.clear();

            return commandResult;
        }
    }

    public synchronized ErrorCode setDeviceConfig(DeviceHandle session, CameraSettings config) {

        Log2.writeLog("-->setDeviceConfig", 4);

        ErrorCode result = new ErrorCode(0);
        if (usbController == null) {
            result.value = 1;
            return result;
        }

        if (findDeviceHandle(session) < 0) {
            Log2.writeLog("setDeviceConfig(). INVALID HANDLE", 4);
            result.value = 14;
            return result;
        }

        if (config == null) {
            result.value = 15;
            return result;
        }

        if (!usbController.isOpen()) {
            result.value = 4;
            return result;
        }

        if (config.brightness != 0 && config.brightness != 1) {
            result.value = 15;
            return result;
        }

        if (config.exposure < 0.8F || config.exposure > 1.1F) {
            result.value = 15;
            return result;
        }

        if (config.gamma < 0.8F || config.gamma > 1.1F) {
            result.value = 15;
            return result;
        }

        if (config.mirror != 1 && config.mirror != 2 && config.mirror != 4 && config.mirror != 8 && config.mirror != 16) {
            result.value = 15;
            return result;
        }

        if (config.rotation != 2) {
            result.value = 15;
            return result;
        }

        if (config.threshold < 1 || config.threshold > 100) {
            result.value = 15;
            return result;
        }

        if (this.firmwareVersion > 131099) {

            if (config.priority != 1 && config.priority != 0) {
                result.value = 15;
                return result;
            }

            if (config.invert && (config.scale <= 0 || config.scale > 1.0D || config.offset <= 0
                    || config.offset > 1.0D)) {
                result.value = 15;
                return result;
            }
        }

        if (this.firmwareVersion >= 262144) {

            if (config.quality != 1 && config.quality != 2 && config.quality != 4) {
                result.value = 15;
                return result;
            }

            if (config.timeoutMs < 0 || config.timeoutMs > 0 && config.timeoutMs < 10) {
                result.value = 15;
                return result;
            }
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(46);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        /* 1 byte */
        byteBuffer.put(config.brightness);

        /* 1 byte */
        byteBuffer.put(config.autoGain ? (byte) 1 : (byte) 0);

        /* 4 byte */
        byteBuffer.putFloat(config.exposure);

        /* 4 byte */
        byteBuffer.putFloat(config.gamma);

        /* 1 byte */
        byteBuffer.put(config.sharpen ? (byte) 1 : (byte) 0);

        /* 1 byte */
        byteBuffer.put(config.denoise ? (byte) 1 : (byte) 0);

        /* 1 byte */
        byteBuffer.put(config.streamingEnabled ? (byte) 1 : (byte) 0);

        /* 1 byte */
        byteBuffer.put(config.mirror);

        /* 1 byte */
        byteBuffer.put(config.rotation);

        /* 1 byte */
        byteBuffer.put(config.threshold);

        /* 4 byte */
        byteBuffer.putInt(config.frameRate);

        if (this.firmwareVersion > 131099) {

            /* 1 byte */
            byteBuffer.put(config.priority);

            /* 1 byte */
            byteBuffer.put(config.invert ? (byte) 1 : (byte) 0);

            /* 4 byte */
            byteBuffer.putFloat(config.scale);

            /* 4 byte */
            byteBuffer.putFloat(config.offset);

            /* 1 byte */
            byteBuffer.put(config.enhance ? (byte) 1 : (byte) 0);

            /* 1 byte */
            byteBuffer.put(config.quality);

            /* 2 bytes */
            byteBuffer.putShort(config.timeoutMs);

            /* 12 bytes */
            byteBuffer.position(byteBuffer.position() + 12);
        }

        byteBuffer.flip();

        System.arraycopy(byteBuffer.array(), 0, this.dataBuffer.data, 0, byteBuffer.limit());
        this.dataBuffer.length = byteBuffer.limit();

        byteBuffer.putInt(byteBuffer.limit());
        byteBuffer.flip();

        commandChannel.setCommandData(byteBuffer.array(), 4);
        result = commandChannel.writeData((short) 4289, 4, 0, this.dataBuffer, session.id);
        if (result.value != 0) {
            return result;
        }

        Log2.writeLog("<--setDeviceConfig", 4);
        return result;
    }
}
