/*
 * Drives the USB iris scanner path against ScannerStandIn in three ways: through BiometricHandler
 * with a Recorder listener, through the console activities, and directly through FingerprintDevice
 * sessions. Static settings on ScannerStandIn (frames, quality, outcome, badEcho) steer each
 * scenario, so a test must set them before the call they affect. Results arrive through the main
 * looper. The helpers therefore sleep briefly and idle the looper in bounded loops until the
 * listener has heard an outcome.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.iritechsdk.IritechHandlerActivity;
import com.telvero.iris.register.device.R;
import com.telvero.register.device.activity.Main2Activity;
import com.telvero.register.device.sensor.BiometricHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dallavan.callback.DeviceEventListener;
import fingerprint.device.ByteData;
import fingerprint.device.DeviceHandle;
import fingerprint.device.ScannerInfo;
import fingerprint.device.IntRef;
import fingerprint.device.ErrorCode;
import fingerprint.device.FingerprintDevice;
import fingerprint.device.ImageFormat;
import fingerprint.device.ImageKind;
import fingerprint.device.LedId;
import standin.scanner.ScannerStandIn;
import usb.bot.BulkTransport;
import usb.control.UsbController;

/** The iris scanner over USB, driven against the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The application is both the context handed to the code under test and the way to reach the
     * shadowed USB manager.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Records what BiometricHandler reports. */
    static class Recorder implements DeviceEventListener {
        /**
         * Set only by onDeviceInitialized; ready() asserts it together with the handler's own
         * isReady.
         */
        boolean ready;
        /**
         * Each is overwritten by the latest completed capture and is never reset by the recorder,
         * so a null template proves no capture completed since creation.
         */
        byte[] image, template;
        /**
         * Every status code, kept in arrival order, so a test can assert the exact sequence, e.g.
         * List.of(10) for exactly one status.
         */
        final List<Integer> statuses = new ArrayList<>();
        public void onDeviceInitialized() { ready = true; }
        public void onCaptureCompleted(byte[] imageRaw, byte[] t, int len) { image = imageRaw; template = t; }
        public void onDeviceResponse(String message) { }
        public void onStatusReceived(int statusCode) { statuses.add(statusCode); }
    }

    /**
     * Runs every task already queued on the main looper; callbacks posted to the listener reach
     * the recorder only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Initialises a handler from a non-activity context (as RegistrationService does). */
    BiometricHandler ready(Recorder recorder) {
        // Passes the application rather than an activity as context, so the path without an
        // activity is the one exercised.
        BiometricHandler handler = new BiometricHandler(app, recorder, 3, BiometricDeviceHandler.USBInterface, "");
        // InitDevice alone is not enough: idle() must run afterwards so that the posted
        // initialised callback sets recorder.ready before the assert.
        handler.biometricDeviceHandler.InitDevice();
        idle();
        assertTrue("device ready", recorder.ready && handler.isReady());
        return handler;
    }

    /** Starts a capture and runs the main looper until the recorder hears the outcome. */
    static void capture(BiometricHandler handler, Recorder recorder) throws InterruptedException {
        // A null ImageView means no preview view is given to the capture.
        handler.biometricDeviceHandler.StartCapture((ImageView) null);
        // At most 1000 rounds of 10 ms sleep plus looper idling. The loop stops at the first
        // template or status. Callers clear statuses first; a template left from an earlier
        // capture would end the loop at once.
        for (int i = 0; i < 1000 && recorder.template == null && recorder.statuses.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Grants USB permission for the device that attach returns, then enumerates and opens the
     * first id. Both calls must return 0, and ids.get(0) throws if enumeration found nothing.
     */
    FingerprintDevice openSession(DeviceHandle session) {
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(ScannerStandIn.attach(app));
        FingerprintDevice reader = FingerprintDevice.getInstance(app);
        ArrayList<String> ids = new ArrayList<>();
        assertEquals(0, reader.enumerateDevices(ids).value);
        assertEquals(0, reader.openDevice(ids.get(0), session).value);
        return reader;
    }

    @Test
    public void main2InitButtonToastsConnected() {
        // Only attaches the device, without granting permission; the expected toast is exactly
        // "Connected : " with nothing after the colon.
        ScannerStandIn.attach(app);
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        activity.findViewById(R.id.button4).performClick();
        idle();
        assertEquals("Connected : ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iritechHandlerInitThenSerialNumberToastsTheSerial() {
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(ScannerStandIn.attach(app));
        // The "init" launch opens the device. A later "serialnumber" launch must finish at once,
        // toast the serial, and leave the shared usbController closed. A launch with no "Key"
        // extra also finishes at once.
        Robolectric.buildActivity(IritechHandlerActivity.class, new Intent().putExtra("Key", "init")).setup();
        assertTrue(Robolectric.buildActivity(IritechHandlerActivity.class, new Intent().putExtra("Key", "serialnumber")).setup().get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Device info ... " + ScannerStandIn.SERIAL));
        assertFalse("closed again", FingerprintDevice.usbController.isOpen());
        assertTrue(Robolectric.buildActivity(IritechHandlerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void noDeviceGives1() {
        Recorder recorder = new Recorder();
        // No device is attached here, so InitDevice must report exactly one status, 1, and no
        // ready callback is asserted.
        new BiometricHandler(app, recorder, 3, BiometricDeviceHandler.USBInterface, "").biometricDeviceHandler.InitDevice();
        idle();
        assertEquals(List.of(1), recorder.statuses);
    }

    @Test
    public void captureTimeoutGives10PoorQuality11AndFailure5() throws Exception {
        ScannerStandIn.attach(app);
        Recorder recorder = new Recorder();
        BiometricHandler handler = ready(recorder);
        // With frames at -1 the capture can only end through the 3000 ms timeout set on the next
        // line.
        ScannerStandIn.frames = -1;
        handler.biometricDeviceHandler.setCaptureTimeout(3000);
        handler.biometricDeviceHandler.StartCapture((ImageView) null);
        // Waits up to about 5 s until the reader marks the capture as started. Only then is the
        // looper clock advanced 3000 ms, so the timeout fires after the capture is under way.
        for (int i = 0; i < 500 && !IritechDevice.reader.captureState.captured; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of(10), recorder.statuses);
        IritechDevice device = handler.biometricDeviceHandler.mIritechHandler;
        // The next capture must not start while the timed-out task is still running, so this waits
        // for its AsyncTask status to be FINISHED.
        for (int i = 0; i < 500 && device.captureTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }

        recorder.statuses.clear();
        // Quality 30 against the handler threshold of 60 must give status 11 and no template.
        ScannerStandIn.frames = 1;
        ScannerStandIn.quality = 30;
        handler.biometricDeviceHandler.setQuality(60);
        capture(handler, recorder);
        assertEquals(List.of(11), recorder.statuses);
        assertNull(recorder.template);

        // a failed capture after that one: 5, and not the template captured before
        recorder.statuses.clear();
        // outcome 5 makes the next capture fail. The recorder must hear 5, and the template must
        // stay null.
        ScannerStandIn.outcome = 5;
        capture(handler, recorder);
        assertEquals(List.of(5), recorder.statuses);
        assertNull(recorder.template);
    }

    @Test
    public void readerRefusesUnopenedSessionsAndBadParameters() {
        FingerprintDevice reader = FingerprintDevice.getInstance(app);
        // initCamera on a handle that was never opened gives 14, while openDevice with an empty id
        // gives 15.
        assertEquals(14, reader.initCamera(new DeviceHandle(), new IntRef(), new IntRef()).value);
        assertEquals(15, reader.openDevice("", new DeviceHandle()).value);
        DeviceHandle session = new DeviceHandle();
        openSession(session);
        // These calls are made on a session that opened correctly, so 15 here comes from the bad
        // arguments: LED 4 with -1, and a null buffer for readImage.
        assertEquals(15, reader.sendWaitCommand(session, new LedId(4), true, -1).value);
        assertEquals(15, reader.readImage(session, null).value);
        // quality mode 3 takes a template size of 1536 bytes or more
        assertEquals(0, reader.initCamera(session, new IntRef(), new IntRef()).value);
        // 2560 is above the 1536-byte floor that quality mode 3 needs, so the call must return 0.
        assertEquals(0, reader.captureSample(session, new ImageKind(1), new ImageFormat(10), (byte) 3, 2560, new ArrayList<>(), false, new ByteData(), new ArrayList<>(), new IntRef()).value);
    }

    @Test
    public void valuesEqualByClassAndValueAndEachTransportKeepsItsDevice() {
        // LedId(4) equals LedId(4), while ErrorCode(4) differs despite the same value, so equality
        // takes in the class.
        assertEquals(new LedId(4), new LedId(4));
        assertNotEquals(new LedId(4), new ErrorCode(4));
        // A second BulkTransport built on another controller must not replace the device that the
        // first transport holds.
        UsbController first = new UsbController(app, false);
        BulkTransport transport = new BulkTransport(first);
        new BulkTransport(new UsbController(app, false));
        assertSame(first, transport.device);
    }

    @Test
    public void statusBlockNotEchoingTheCommandGives10() {
        // The first getDeviceInfo on the open session must give 0. After badEcho the same call on
        // the same session gives 10.
        DeviceHandle session = new DeviceHandle();
        FingerprintDevice reader = openSession(session);
        ScannerInfo info = new ScannerInfo();
        assertEquals(0, reader.getDeviceInfo(session, info).value);
        ScannerStandIn.badEcho = true;
        assertEquals(10, reader.getDeviceInfo(session, info).value);
    }
}
