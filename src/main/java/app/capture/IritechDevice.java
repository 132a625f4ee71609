package app.capture;

import common.util.CaptureUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.telvero.common.fp.HelperInterface;

import fingerprint.device.ByteData;
import fingerprint.device.CameraSettings;
import fingerprint.device.CaptureStatus;
import fingerprint.device.CommStandard;
import fingerprint.device.IntRef;
import fingerprint.device.ErrorCode;
import fingerprint.device.EyeSubtype;
import fingerprint.device.FingerprintDevice;
import fingerprint.device.FingerSlot;
import fingerprint.device.IddkEnum;
import fingerprint.device.ImageFormat;
import fingerprint.device.ImageFrame;
import fingerprint.device.ImageKind;
import fingerprint.device.DeviceHandle;
import fingerprint.device.ScannerInfo;
import fingerprint.device.IsoRevision;

import usb.control.Log2;
import usb.control.Notifier;
import usb.control.SupportedDevices;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IritechDevice {
    public static FingerprintDevice reader = null;
    public Context context = null;
    public  DeviceHandle session = null;
    public CaptureTask captureTask;
    public  CaptureStatus frameSetting = null;
    public ErrorCode lastResult = null;
    public ScanOptions options = null;
    public CaptureConfig settings = null;
    public Notifier notifier = null;

    public ImageView imageView;
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public PendingIntent permissionIntent;
    public boolean permissionGranted = false;
    public static boolean connected = false;
    public boolean capturing = false;
    public boolean started = false;
    public int screenWidth = 0;
    public Bitmap bitmap = null;
    public byte[] frameData = null;
    public int qualityScore = 0;

    //Capture time out//
    public Handler timeoutHandler;
    public Runnable timeoutRunnable;
    public BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                resetUi();
                connected = false;
                Message message = Message.obtain(uiHandler, 0, null);
                uiHandler.dispatchMessage(message);
            }
        }
    };
    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    public HelperInterface listener = null;
    public int timeoutMillis = 15000;

    public IritechDevice(Context context) {
        this.context = context;
        try {
            reader = FingerprintDevice.getInstance(context);
            session = new DeviceHandle();
            frameSetting = new CaptureStatus();
            lastResult = new ErrorCode();
            settings = new CaptureConfig();
            options = new ScanOptions();
            CommStandard comm = new CommStandard();
            comm.setValue(1);
            ErrorCode result = new ErrorCode(0);

            // Only communication standards 1 and 2 are accepted; 2 is rejected as well
            int commType = comm.value;
            if ((commType != 2) && (commType != 1)) {
                result.value = 15;
            } else if (comm.value == 2) {
                result.value = 20;
            } else {
                FingerprintDevice.settings.comm = comm;
                FingerprintDevice.settings.enabled = false;
                FingerprintDevice.settings.timeout = 0;
                FingerprintDevice.settings.active = false;
                FingerprintDevice.settings.verbose = false;
                Log2.debugEnabled = FingerprintDevice.settings.verbose;
                FingerprintDevice.verbose = FingerprintDevice.settings.verbose;
            }
            if (result.value != 0) {
                resetUi();
            }
            notifier = Notifier.getInstance(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(detachReceiver, filter);
            DisplayMetrics dm = new DisplayMetrics();
            dm.setTo(context.getResources().getDisplayMetrics());
            screenWidth = dm.widthPixels;
        } catch (Exception e) {
            connected = false;
            runOnUiThread(new ErrorRunnable(this, "Init failed",1210));
        }
    }


    public final void requestUsbPermission() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice device = null;

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        String strDevice = "";
        while (iterator.hasNext()) {
            device = usbDevice = iterator.next();
            usbManager.requestPermission(device, permissionIntent);
            strDevice += "\nDeviceID: " + device.getDeviceId() + "\n"
                    + "DeviceName: " + device.getDeviceName() + "\n"
                    + "DeviceClass: " + device.getDeviceClass() + " - "
                    + "DeviceSubClass: " + device.getDeviceSubclass() + "\n"
                    + "VendorID: " + device.getVendorId() + "\n"
                    + "ProductID: " + device.getProductId() + "\n";
        }
        if (device == null) {
            runOnUiThread(new ErrorRunnable(this, "Device Not Connected", 1200));
        }
    }

    public static final String ACTION_USB_PERMISSION = "com.telvero.register.device.USB_PERMISSION";
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            permissionGranted = true;
                            connectDevice();
                        }
                    } else {
                        permissionGranted = false;

                        connected = false;

                        runOnUiThread(new ErrorRunnable(IritechDevice.this, "User Deny USB Permission",1202));
                    }
                }
            }
        }
    };

    public void checkResult(ErrorCode result) {
        capturing = false;
        switch (result.value) {
            case 8:
                break;
            case 10:
                break;
            case 9:
                break;
            default:
                CaptureUtils.reportError(result);
                break;
        }
    }

    public void connectDevice() {
        try {
            if (!permissionGranted) {
                requestUsbPermission();
                return;
            } else {
                ErrorCode result = new ErrorCode();
                ArrayList<String> names = new ArrayList<String>();
                result = reader.enumerateDevices(names);
                if (result.value == 0 && names.size() > 0) {
                    IddkEnum openResult = reader.openDevice(names.get(0), session);
                    if (openResult.value == 0 || openResult.value == 5) {
                        resetUi();
                        connected = true;
                        runOnUiThread(new ProgressRunnable(IritechDevice.this, "Device Conntected Success", 2200));
                    } else {
                        connected = false;
                        if (openResult.value == 6) {
                            resetUi();
                            runOnUiThread(new ErrorRunnable(IritechDevice.this, "User Deny USB Permission",1202));
                        } else {
                            resetUi();
                            runOnUiThread(new ErrorRunnable(IritechDevice.this, "Init failed",1210));
                        }
                    }
                } else {
                    resetUi();
                    connected = false;

                    runOnUiThread(new ErrorRunnable(IritechDevice.this, "Device Not Connected",1200));
                }
            }

        } catch (Exception e) {
            connected = false;
            runOnUiThread(new ErrorRunnable(this, "Init failed",1210));
        }
    }

    public final int configure() {
        try {
            ErrorCode result = new ErrorCode();
            options.detectorConfig.setValue(1);
            int retryCount;

            try {
                retryCount =  (Integer.parseInt("3"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                resetUi();
                return -1;
            }

            options.retryCount = retryCount;

            options.setMatcherConfig(1);
            options.setQuality(1);
            boolean streaming = true;
            CameraSettings settings = new CameraSettings();
            result = reader.getDeviceConfig(session, settings);
            if (result.value == 0) {
                streaming = settings.streamingEnabled;
            }
            if (!streaming) {
                resetUi();
            }
            options.streaming = streaming;
            return 0;

        } catch (Exception ex) {

        }
        return -1;
    }

    public final void resetUi() {
        runOnUiThread(new IdleRunnable(this));
    }

    public final void runOnUiThread(Runnable action) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(action);
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    public boolean isconnectionEstablishment() {
        return connected;
    }

    public final ScannerInfo getAttachedDeviceInfo() {
        ScannerInfo info = new ScannerInfo();
        reader.getDeviceInfo(session, info);
        return info;
    }

    public String getAttachedDeviceSerailNo() {
        return getAttachedDeviceInfo().serialNumber.replace("\u0000", "");
    }

    public String getAttachedModel() {
        return SupportedDevices.productNameOf(getAttachedDeviceInfo().product.value);
    }

    public String getAttachedModelID() {
        return String.valueOf(getAttachedDeviceInfo().product.value);
    }

    public void startCapture(ImageView im) {
        try {
            imageView = im;
            ErrorCode result = new ErrorCode();
            if (!capturing) {
                IntRef imageWidth = new IntRef();
                IntRef imageHeight = new IntRef();
                result = reader.initCamera(session, imageWidth, imageHeight);
                if (result.value != 0) {
                    resetUi();
                    runOnUiThread(new ErrorRunnable(IritechDevice.this, "Init failed",1210));
                    return;
                }
                capturing = true;
                resetUi();
            }
            if (!started) {
                frameSetting.setValue(0);
                frameData = null;
                if (configure() < 0) {
                    resetUi();
                    runOnUiThread(new ErrorRunnable(IritechDevice.this, "Init failed",1210));
                    return;
                }
                //Capture time out in milliseconds//
                long timer = timeoutMillis;
                timeoutHandler = new Handler();
                timeoutRunnable = new TimeoutRunnable(this);
                // Provide the handler to be run at the timer complete
                timeoutHandler.postDelayed(timeoutRunnable, timer);

                captureTask = new CaptureTask(imageView);
                captureTask.execute(reader, lastResult, frameSetting);
                started = true;
            }
        } catch (Exception e) {
            connected = false;
            runOnUiThread(new ErrorRunnable(IritechDevice.this, "Init failed",1210));
        }
    }

    public final ErrorCode stopSession() {
        ErrorCode res = new ErrorCode();
        res.value = 0;
        if (started) {
            res = reader.stopCapture(session);
            if (res.value != 0) {
                checkResult(res);
                return res;
            } else {
                started = false;
            }
        }
        if (capturing) {
            res = reader.deinitCamera(session);
            if (res.value != 0) {
                checkResult(res);
                return res;
            } else {
                capturing = false;
            }
        }
        return res;
    }

    public class CaptureTask extends AsyncTask {
        public ErrorCode result;
        public ImageView preview = null;

        public CaptureTask(View view) {
            preview = (ImageView) view;
            if (preview != null) {
                preview.getLayoutParams().width = screenWidth - 10;
                preview.getLayoutParams().height = preview.getLayoutParams().width / 4 * 3;
            }
        }

        public final Bitmap toBitmap(byte[] raw, int width, int height) {
            int len = 4 * raw.length;
            byte rgba[] = new byte[len];
            for (int i = 0; i < raw.length; i++) {
                rgba[4 * i] = raw[i];
                rgba[4 * i + 1] = raw[i];
                rgba[4 * i + 2] = raw[i];
                rgba[4 * i + 3] = (byte) 0xff;

            }

            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            return bitmap;
        }

        @Override
        public Object doInBackground(Object[] p) {
            try {

                ArrayList<ImageFrame> slots = new ArrayList<ImageFrame>();
                CaptureStatus captureStatus = new CaptureStatus(0);
                result = (ErrorCode) p[1];
                FingerprintDevice dev = (FingerprintDevice) p[0];
                EyeSubtype eyeSubtype = new EyeSubtype(0);
                IntRef status = new IntRef();
                result = dev.startCapture(session,
                        options.matcherConfig,
                        options.retryCount,
                        options.quality,
                        options.detectorConfig,
                        eyeSubtype,
                        true, null);
                if (result.value != 0) {
                    lastResult = result;
                    return -1;
                }
                // Poll until the capture status becomes 3 or 5, or a read fails
                boolean running = true;
                boolean progressReported = false;
                while (running) {
                    if (options.streaming) {
                        result = dev.readImageSlots(session, slots, status, captureStatus);
                        if (result.value == 0) {
                            Bitmap bmp = toBitmap(slots.get(0).pixels, slots.get(0).width, slots.get(0).height);
                            publishProgress(new Bitmap[]{bmp});
                        } else if (result.value == 12293) {
                            result = dev.readImage(session, captureStatus);
                            frameSetting.setValue(captureStatus.value);
                        }
                    } else {
                        result = dev.readImage(session, captureStatus);
                        frameSetting.setValue(captureStatus.value);
                        CaptureUtils.sleep(60L);
                    }
                    if (result.value == 0) {
                        if (captureStatus.value == 2) {
                            if (!progressReported) {
                                progressReported = true;
                                frameSetting.setValue(2);
                            }
                        } else if (captureStatus.value == 3) {
                            frameSetting.setValue(3);
                            break;
                        } else if (captureStatus.value == 5) {
                            frameSetting.setValue(5);
                            break;
                        }
                    } else {
                        running = false;
                    }
                }

                lastResult = result;

                if (frameSetting.value == 3) {
                    ArrayList<ByteData> features = new ArrayList<ByteData>();
                    ByteData feature = new ByteData();
                    result = dev.captureTemplate(session, new IsoRevision(2),
                            new ImageFormat(10),
                            new ImageKind(4104),
                            (byte) options.timeout, eyeSubtype, feature);
                    if (result.value != 0 && result.value != 12296 && result.value != 12295) {

                        return -1;
                    }
                    frameData = feature.data;
                    ArrayList<FingerSlot> fingerSlots = new ArrayList<FingerSlot>();
                    result = dev.listFingers(session, fingerSlots, status);
                    if (settings.enabled) {
                        qualityScore = fingerSlots.get(0).id;
                        resetUi();
                    }
                }
                return 0;
            } catch (Exception e) {

            }
            return -1;
        }

        @Override
        public void onPostExecute(Object resObj) {
            int resId = (Integer) resObj;
            ErrorCode stopStatus;
            //Time out//
            if (timeoutHandler != null && timeoutRunnable != null)
                timeoutHandler.removeCallbacks(timeoutRunnable);
            stopStatus = stopSession();
            if (result.value != 0 && stopStatus.value != result.value) {
                checkResult(result);
            }

            if (resId == 0) {
                int grade = 1;
                if (qualityScore >= 90) {
                    grade = 1;
                } else if (qualityScore >= 70 && qualityScore < 90) {
                    grade = 2;
                } else if (qualityScore >= 50 && qualityScore < 70) {
                    grade = 3;
                } else if (qualityScore > 0 && qualityScore < 50) {
                    grade = 4;
                } else {
                    grade = 4;
                }
                if (frameData != null) {

                    runOnUiThread(new ProgressRunnable(IritechDevice.this, "Capture Success ", 2201));
                    runOnUiThread(new FrameRunnable(IritechDevice.this,
                            frameData, 0, 0, true, frameData, qualityScore,
                            grade));

                } else {
                    runOnUiThread(new ErrorRunnable(IritechDevice.this, "Capture Failed", 1201));
                }

            } else {
                runOnUiThread(new ErrorRunnable(IritechDevice.this, "Capture Failed", 1201));
            }
        }

        @Override
        public void onProgressUpdate(Object[] resObj) {

            Bitmap[] arrayBitmap = (Bitmap[]) resObj;
            if (preview != null) {
                preview.setImageBitmap(arrayBitmap[0]);
            }

        }
    }

}
