/*
 * Registers a biometric device with a remote server and keeps its key and certificates current, as
 * a started background service. It gets the device serial from the start intent or from the
 * sensor, then compares stored registration data, the registration expiry and the keystore key to
 * choose between registering, rotating keys or checking certificates. When
 * AppConstants.safetyNetCheck is 1, a SafetyNet check runs before registering. Each step sends a
 * signed JSON request and sets one boolean mode flag (or none, for a verify-only request), and
 * onResponse picks the reply handler from those flags. The handlers read the server's next action
 * and chain to the next step, ending either in a status code sent through AppUtils or in
 * checkCertificates reporting the service ready.
 */
package com.telvero.register.device.service;

import a.b.h.a.p;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import c.b.a.a.l.c_2;
import com.dallavan.client.core.cert.CertificateValidator;
import app.dallavan.callback.DeviceEventListener;
import com.dallavan.client.core.hash.HashSigner;
import com.dallavan.client.core.keystore.KeyStoreManager;
import com.dallavan.client.core.network.ResponseListener;
import com.dallavan.client.core.network.ServerRequest;
import com.dallavan.client.core.safetynet.SafetyNetHelper;
import com.dallavan.client.core.safetynet.SafetyNetListener;
import com.dallavan.client.core.task.SafetyNetTimeout;
import app.dallavan.xml.AppConstants;
import app.dallavan.xml.RdPreferences;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.RdUtils;
import app.dallavan.xml.Session;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.telvero.iris.register.device.R;
import com.telvero.rdserivejni.RdsHashInterface;
import com.telvero.register.device.model.Device;
import com.telvero.register.device.model.Request;
import com.telvero.register.device.model.Response;
import com.telvero.register.device.sensor.BiometricHandler;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.register.device.utilis.DownloadFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class RegistrationService extends Service
        implements DeviceEventListener, ResponseListener, DownloadFile.Callback, KeyStoreManager.Callback, SafetyNetListener {
    /**
     * Created in onStartCommand only when the intent carries no serial, then released and nulled
     * by checkRegistration, onStatusReceived and onDestroy, so most paths null-check it first.
     */
    public BiometricHandler biometricHandler;
    /**
     * Replaced with a fresh instance by every step that sends a request; onDestroy cancels the
     * task of the latest one.
     */
    public ServerRequest serverRequest;
    public KeyStoreManager keyStoreManager;
    /**
     * The handler and runnable bound the SafetyNet check in time; both result callbacks remove the
     * runnable so the timeout does not fire after an answer.
     */
    public Handler timeoutHandler;
    public Runnable timeoutRunnable;
    /**
     * Holds only the first entry of the action array from the most recent server reply.
     */
    public String nextAction;
    /**
     * Set in checkRegistration to model and serial joined by an underscore, and used for every
     * keystore lookup, delete and key entry.
     */
    public String keyAlias;
    public String reservedText;
    /**
     * Sent as the device host id in every request built by buildRequest; it stays null if every
     * lookup in checkRegistration fails.
     */
    public String hostId;
    /**
     * Destination file for the next certificate download in updateStatus, set just before each
     * download is started.
     */
    public String certFilePath;
    public DevicePropertyFile devicePropertyFile;
    public RdPreferences rdPreferences;
    public HashSigner hashSigner;
    public String serialNumber;
    /**
     * Read from the "operation_type" extra (default false); when true, checkRegistration sends
     * status 30 instead of starting registration or key rotation.
     */
    public boolean operationType;
    /**
     * Hex SHA-256 of the server key string from the rotation reply, saved as check_sum in the
     * device properties file.
     */
    public String spKeyChecksum;
    /**
     * The five mode flags tell onResponse which handler owns the reply; each sender clears the
     * others, and with all five false the reply goes to handleCertVerifyResponse.
     */
    public boolean registering = false;
    public boolean rotatingKeys = false;
    public boolean updatingCert = false;
    public boolean updatingSoftware = false;
    public boolean fetchingCertDetails = false;
    /**
     * Both refresh flags are set when the device is not registered, which makes checkCertificates
     * fetch each certificate even if its file already exists; handleCertDetailsResponse clears
     * them one at a time.
     */
    public boolean refreshProdCert = false;
    public boolean refreshPreProdCert = false;
    /**
     * Chooses the production or pre-production checksum file in saveChecksum; checkCertificates
     * and handleCertUpdateResponse set it before a certificate is fetched.
     */
    public boolean prodCert = false;
    /**
     * Starts true so SafetyNet callbacks are ignored until startSafetyNetCheck has actually begun
     * a check.
     */
    public boolean safetyNetInactive = true;

    public final void startSafetyNetCheck()
    {
        // The 100000 ms (100 s) timeout is posted before the client is built, so SafetyNetTimeout
        // runs if neither onSafetyNetResult nor onSafetyNetError removes it first.
        timeoutHandler = new Handler();
        timeoutRunnable = new SafetyNetTimeout(this);
        safetyNetInactive = false;
        timeoutHandler.postDelayed(timeoutRunnable, 100000L);
        // This service is both the context and the result listener, and the API key comes from
        // string resources.
        SafetyNetHelper safetyNetWrapper = new SafetyNetHelper(this, this, getString(R.string.api_key));
        Context context = safetyNetWrapper.context;
        c.b.a.a.f.g.d mGoogleApiClient;
        // Builds the SafetyNet API client with this helper as connection listener
        synchronized (safetyNetWrapper) {
            c.b.a.a.f.g.d.a_2 builder = new c.b.a.a.f.g.d.a_2(context);
            c.b.a.a.f.g.a_2 api = c_2.c;
            p.W(api, "Api must not be null");
            builder.h.put(api, null);
            List list = Collections.emptyList();
            builder.c_4.addAll(list);
            builder.b.addAll(list);
            p.W(safetyNetWrapper, "Listener must not be null");
            builder.m.add(safetyNetWrapper);
            p.W(safetyNetWrapper, "Listener must not be null");
            builder.n.add(safetyNetWrapper);
            mGoogleApiClient = safetyNetWrapper.apiClient = builder.a();
        }
        mGoogleApiClient.d();
    }

    /**
     * Accepts the certificate of the given type only when its validator checksum is non-empty and
     * equals the server-supplied value. In that case the checksum is saved and the certificate
     * checks continue. A mismatch or any exception falls through to updateStatus, which downloads
     * the certificate again and has the server verify it.
     */
    public final void verifyStoredCertificate(String checksum, String certType, String path)
    {
        try
        {
            // The validator reads the stored certificate of the type given by certType; "P" and
            // "PP" are the values handleCertDetailsResponse passes.
            CertificateValidator certificateValidator = new CertificateValidator(RegistrationService.this);
            if (certificateValidator.verify(certType)) {
                String certChecksum = certificateValidator.getChecksum();
                if (!TextUtils.isEmpty(certChecksum) && certChecksum.equals(checksum)) {
                    // The value saved is AppConstants.certChecksum, which
                    // handleCertDetailsResponse stored from the same reply, and prodCert picks the
                    // file it goes to.
                    saveChecksum(AppConstants.certChecksum);
                    // The caller has already cleared the refresh flag for this certificate type,
                    // so this call moves on to the other certificate or reports the service ready.
                    checkCertificates();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateStatus(path);
    }


    @Override
    public void onDeviceInitialized() {
        // Runs after the sensor finishes initializing; the serial is also published in
        // AppConstants.deviceSerial for other components before the registration checks start.
        try {
            if (biometricHandler != null) {
                serialNumber = biometricHandler.getSerialNo();
                AppConstants.deviceSerial = serialNumber;
                checkRegistration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatus(int code) {
        // Codes 16, 18 and 19 are passed on unchanged; 17 is the success code updateStatus hands
        // to DownloadFile, so a finished download leads to a verify-only request; other codes are
        // ignored.
        switch (code) {
            case 16:
            case 18:
            case 19:
                AppUtils.sendStatus(code, this);
                break;
            case 17:
                verifyCertificate(true);
                break;
            default:
                break;
        }
    }


    /**
     * With verifyOnly true every mode flag ends false, so the reply reaches
     * handleCertVerifyResponse; with false updatingCert is set and the reply reaches
     * handleCertUpdateResponse.
     */
    public final void verifyCertificate(boolean verifyOnly)
    {
        // Clears the shared text that failure handlers fill from the server's respDesc, so a later
        // status carries only this step's description.
        Session.getInstance().value = "";
        AppUtils.sendStatusMessage(108, "Verifying Certificate", RegistrationService.this);
        try {
            fetchingCertDetails = false;
            updatingSoftware = false;
            rotatingKeys = false;
            registering = false;
            // buildRequest returns null when native signing fails or any step throws; an empty
            // body sends status 20 and no request.
            String jsonBody = buildRequest(null);
            if (TextUtils.isEmpty(jsonBody)) {
                AppUtils.sendStatus(20, this);
            } else {
                RegistrationService.this.serverRequest = new ServerRequest(RegistrationService.this);
                // Each request uses a 20 s connect timeout and a 60 s read timeout, with no
                // progress display.
                RegistrationService.this.serverRequest.connectTimeout = 20000;
                RegistrationService.this.serverRequest.showProgress = false;
                RegistrationService.this.serverRequest.readTimeout = 60000;
                if (verifyOnly) {
                    updatingCert = false;
                    serverRequest.send(jsonBody, AppConstants.baseUrl + AppConstants.certVerifyPath, 1);
                } else {
                    updatingCert = true;
                    serverRequest.send(jsonBody, AppConstants.baseUrl + AppConstants.certUpdatePath, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            AppUtils.sendStatus(16, this);
        }
    }

    /**
     * The certificate type is appended to the details path: checkCertificates passes "/p" for the
     * production certificate and "/pp" for the pre-production one.
     */
    public final void fetchCertificateDetails(String certType) {
        Session.getInstance().value = "";
        AppUtils.sendStatusMessage(108, "Fetching Certificate Details", RegistrationService.this);
        try {
            updatingSoftware = false;
            updatingCert = false;
            rotatingKeys = false;
            registering = false;
            // Only fetchingCertDetails is set, so the reply is handled by
            // handleCertDetailsResponse.
            fetchingCertDetails = true;
            RegistrationService.this.serverRequest = new ServerRequest(RegistrationService.this);
            RegistrationService.this.serverRequest.connectTimeout = 20000;
            RegistrationService.this.serverRequest.readTimeout = 60000;
            serverRequest.showProgress = false;
            // No body is built for this request, so it carries no signed device data.
            serverRequest.send(null, AppConstants.baseUrl + AppConstants.certDetailsPath + certType, 2);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.sendStatus(16, this);
        }
    }

    /**
     * Deletes the key under keyAlias and starts a new KeyRotationTask for the same alias; a reply
     * arriving while rotatingKeys is set goes to handleKeyRotationResponse.
     */
    public final void rotateKeys() {
        Session.getInstance().value = "";
        AppUtils.sendStatusMessage(108, "Key Rotation", RegistrationService.this);
        try {
            fetchingCertDetails = false;
            updatingSoftware = false;
            updatingCert = false;
            registering = false;
            rotatingKeys = true;
            keyStoreManager.deleteKey(keyAlias);
            keyStoreManager.new KeyRotationTask(keyAlias).execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            // Any exception while deleting the key or starting the task sends status 15.
            AppUtils.sendStatus(15, this);
        }
    }

    @Override
    public void onResponse(boolean success, String response) {
        // For a failed request, a failed registration also clears AppConstants.registrationValid,
        // and the response text is matched against the request's no-internet and integrity markers
        // to choose the status.
        if (!success) {
            if (registering) {
                AppConstants.registrationValid = false;
            }
            if (response.contains(ServerRequest.NO_INTERNET)) {
                AppUtils.sendStatusMessage(9, getString(R.string.internet_connection_failed), this);
                // Only the no-internet case stops the service here.
                stopSelf();
            } else if (response.contains(ServerRequest.INTEGRITY_FAILED)) {
                AppUtils.sendStatusMessage(23, ServerRequest.INTEGRITY_FAILED, this);
            } else {
                AppUtils.sendStatus(7, this);
            }
            return;
        }
        try {
            // The handlers are checked in a fixed order, so if more than one mode flag were set,
            // the first one in this chain would win.
            JSONObject jsonObject = new JSONObject(response);
            if (registering) {
                handleRegistrationResponse(jsonObject);
            } else if (rotatingKeys) {
                handleKeyRotationResponse(jsonObject);
            } else if (updatingSoftware) {
                handleSoftwareUpdateResponse(jsonObject);
            } else if (updatingCert) {
                handleCertUpdateResponse(jsonObject);
            } else if (fetchingCertDetails) {
                handleCertDetailsResponse(jsonObject);
            } else {
                handleCertVerifyResponse(jsonObject);
            }
        } catch (Exception e) {
            // A reply that is not valid JSON is only logged, and no status is sent for it.
            e.printStackTrace();
        }
    }

    @Override
    public void onSafetyNetError(int statusCode, String message) {
        // A callback arriving before startSafetyNetCheck has run is ignored.
        if (safetyNetInactive) {
            return;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        StringBuilder errorMessage = new StringBuilder();
        // Codes 1000 to 1002, 999 and 2 get specific texts, and all other codes get a generic
        // text.
        switch (statusCode) {
            case 1000:
                errorMessage.append("SafetyNet : Response signature validation error");
                break;
            case 1001:
                errorMessage.append("SafetyNet : Response validation failed");
                break;
            case 1002:
                errorMessage.append("SafetyNet : Response signature validation failed");
                break;
            case 999:
                errorMessage.append("SafetyNet request failed this could be a network issue.");
                break;
            case 2:
                errorMessage.append("SafetyNet request: fail :");
                errorMessage.append("*GooglePlayServices outdated*\n");
                try {
                    // For code 2, the installed Google Play services version is looked up; if the
                    // package is missing or the lookup throws, the catch appends a missing-package
                    // text instead.
                    PackageInfo gapps = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    int appVersion = gapps.versionCode;
                    // Only the part of versionName before the first space is shown, followed by
                    // versionCode.
                    errorMessage.append("You are running version:\n"
                            + getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName.split(" ")[0] + " " + appVersion
                            + "\nSafetyNet requires minimum:\n7.3.27 7327000\n");
                } catch (Exception e) {
                    errorMessage.append("Could not find GooglePlayServices on this device.\nPackage com.google.android.gms missing.");
                }
                break;
            default:
                errorMessage.append("SafetyNet request failed. Something went wrong.");
        }
        String errorMsg = errorMessage.toString();
        // The server text in message is appended to the mapped message, and the service always stops
        // after a SafetyNet error.
        AppUtils.sendStatusMessage(14, errorMsg + message, this);
        stopSelf();
    }

    @Override
    public void onSafetyNetResult(boolean basic, boolean cts) {
        // As with errors, a result arriving while no check is active is ignored, and a valid
        // result cancels the pending timeout.
        if (safetyNetInactive) {
            return;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        // Registration proceeds only when both basic integrity and CTS profile passed. The message
        // names the check that failed. Example: basic=true and cts=false gives the "CTS Profile"
        // message. basic=false and cts=true gives the "Basic integrity" message. Both false gives
        // the combined message.
        if (basic && cts) {
            register();
        } else {
            String errorMessage;
            if (cts || !basic) {
                if (cts) {
                    errorMessage = "SafetyNet request failed. Basic integrity validation failed.";
                } else {
                    errorMessage = "SafetyNet request failed. CTS Profile & basic integrity test failed.";
                }
            } else {
                errorMessage = "SafetyNet request failed. CTS Profile validation failed.";
            }
            AppUtils.sendStatusMessage(14, errorMessage, this);
            stopSelf();
        }
    }

    /**
     * Whatever status arrives, the sensor is released and the service stops.
     */
    @Override
    public void onStatusReceived(int status) {
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        stopSelf();
    }

    /**
     * Sets only registering, so onResponse sends a success reply to handleRegistrationResponse
     * and, on failure, clears AppConstants.registrationValid.
     */
    public final void register() {
        Session.getInstance().value = "";
        AppUtils.sendStatusMessage(108, "Registering", RegistrationService.this);
        registering = true;
        fetchingCertDetails = false;
        updatingCert = false;
        updatingSoftware = false;
        rotatingKeys = false;
        String jsonBody = buildRequest(null);
        // A null body from buildRequest (signing failed) sends status 20 and no request.
        if (!TextUtils.isEmpty(jsonBody)) {
            RegistrationService.this.serverRequest = new ServerRequest(RegistrationService.this);
            RegistrationService.this.serverRequest.connectTimeout = 20000;
            RegistrationService.this.serverRequest.showProgress = false;
            RegistrationService.this.serverRequest.readTimeout = 60000;
            serverRequest.send(jsonBody, AppConstants.baseUrl + AppConstants.registerPath, 1);
        } else {
            AppUtils.sendStatus(20, this);
        }
    }

    /**
     * The reply goes to handleSoftwareUpdateResponse through the updatingSoftware flag; exceptions
     * send status 19 through that handler and 16 here.
     */
    public final void updateSoftware() {
        Session.getInstance().value = "";
        AppUtils.sendStatusMessage(108, "Software Updating", RegistrationService.this);
        try {
            fetchingCertDetails = false;
            updatingCert = false;
            rotatingKeys = false;
            registering = false;
            updatingSoftware = true;
            String jsonBody = buildRequest(null);
            if (TextUtils.isEmpty(jsonBody)) {
                AppUtils.sendStatus(20, this);
            } else {
                RegistrationService.this.serverRequest = new ServerRequest(RegistrationService.this);
                RegistrationService.this.serverRequest.connectTimeout = 20000;
                RegistrationService.this.serverRequest.showProgress = false;
                RegistrationService.this.serverRequest.readTimeout = 60000;
                serverRequest.send(jsonBody, AppConstants.baseUrl + AppConstants.softwareUpdatePath, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.sendStatus(16, this);
        }
    }

    public final void checkRegistration() {
        // The serial is already known at this point, so the sensor is released before the server
        // steps start.
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        rdPreferences = new RdPreferences(this);
        // Must run after serialNumber is set, because the stored serial is compared with it.
        boolean registered = isDeviceRegistered();
        // The alias joins model and serial, e.g. model "M1" with serial "123" gives "M1_123". The
        // same value is shared through AppConstants.
        keyAlias = AppConstants.model + "_" + serialNumber;
        AppConstants.keyAlias = keyAlias;
        try {
            // The host id source depends on model and API level. API levels up to 28 use
            // AppUtils.getHostId, and later levels read the "UUID" preference, which is null
            // if it has not been stored. An exception leaves hostId unchanged.
            if (AppConstants.model.equalsIgnoreCase("IMS.PAX.A400.A")) {
                hostId = RdUtils.getSerialNumber();
            } else if (android.os.Build.VERSION.SDK_INT <= 28) {
                hostId = AppUtils.getHostId(this);
            } else {
                hostId = rdPreferences.preferences.getString("UUID", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Called after the host id is resolved and before any request is built.
        AppUtils.initConfig(true, this);

        try {
            // When the stored SOFTWARE_UPDATE value equals the running rdVersion and the file at
            // AppUtils.getApkPath() exists, the service tears down without any registration step.
            if (!TextUtils.isEmpty(rdPreferences.preferences.getString("SOFTWARE_UPDATE", null))
                    && AppConstants.rdVersion.equals(rdPreferences.preferences.getString("SOFTWARE_UPDATE", null))) {
                if (new File(AppUtils.getApkPath()).exists()) {
                    onDestroy();
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Without a serial nothing can be signed or compared, so status 8 is sent instead.
        if (serialNumber != null) {
            SharedPreferences sharedPreferences = rdPreferences.preferences;
            long regTime;
            // reg_time holds the expiry written by handleRegistrationResponse; a missing
            // preference object or entry counts as 0, which sends the device down the unregistered
            // branch.
            if (sharedPreferences == null) {
                regTime = 0L;
            } else {
                regTime = sharedPreferences.getLong("reg_time", 0L);
            }
            boolean keyExists = false;
            // Example: with the device registered, reg_time 1000 and the current time 2000, the
            // expiry has passed and the device registers again; with the current time 500 the
            // keystore key is checked instead.
            if (registered && regTime != 0L) {
                if (System.currentTimeMillis() > regTime) {
                    if (operationType) {
                        AppUtils.sendStatus(30, this);
                    } else {
                        if (AppConstants.safetyNetCheck == 1) {
                            startSafetyNetCheck();
                        } else {
                            register();
                        }
                    }
                } else {
                    try {
                        // The AndroidKeyStore is loaded with null parameters; if loading throws,
                        // keyExists stays false and the key is treated as missing.
                        keyStoreManager.keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStoreManager.keyStore.load(null);
                        keyExists = keyStoreManager.keyStore.containsAlias(keyAlias);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a key that is both present and valid skips rotation and goes straight
                    // to the certificate checks.
                    if (keyExists && keyStoreManager.isKeyValid(keyAlias)) {
                        checkCertificates();
                    } else {
                        // The device properties file is cleared before rotation, so
                        // isDeviceRegistered reports false until the rotation reply saves new
                        // properties.
                        devicePropertyFile.clear();
                        if (operationType) {
                            AppUtils.sendStatus(30, this);
                        } else {
                            rotateKeys();
                        }
                    }
                }
            } else {
                // For a device that is not registered, or has no stored expiry, all local state is
                // reset: properties file, keystore, both certificate refresh flags and the INIT
                // preference.
                devicePropertyFile.clear();
                keyStoreManager.resetKeystore();
                refreshPreProdCert = true;
                refreshProdCert = true;
                rdPreferences.editor.putBoolean("INIT", false);
                // commit writes the preferences at once, so INIT is false before any request is
                // sent.
                rdPreferences.editor.commit();

                if (operationType) {
                    AppUtils.sendStatus(30, this);
                } else {
                    if (AppConstants.safetyNetCheck == 1) {
                        startSafetyNetCheck();
                    } else {
                        register();
                    }
                }
            }
        } else {
            AppUtils.sendStatus(8, this);
        }
    }

    /**
     * Stores the current AppConstants.certChecksum, then downloads the certificate at path to
     * certFilePath. Once it is there, onStatus(17) asks the server to verify it again; a failed
     * download reports 16.
     */
    public final void updateStatus(String path)
    {
        saveChecksum(AppConstants.certChecksum);
        new DownloadFile(this, certFilePath, 17, 16).execute(path);
    }

    @Override
    public void onDestroy() {
        // Releases the sensor and cancels the request still in flight; checkRegistration also
        // calls this directly to end the service early.
        super.onDestroy();
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        if (serverRequest != null && serverRequest.task != null) {
            serverRequest.task.cancel(true);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only starting the service is supported; binding returns no binder.
        return null;
    }

    /**
     * Creates the helpers once per service instance. A serial in the "serial_no" extra skips
     * device init. Without it, the sensor is started and the flow resumes in onDeviceInitialized. A null
     * intent, as in a sticky restart, throws here and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The helpers are created only once, so repeated start commands reuse the same keystore
        // manager, signer and properties file.
        if (devicePropertyFile == null) {
            devicePropertyFile = new DevicePropertyFile();
        }
        if (keyStoreManager == null) {
            keyStoreManager = new KeyStoreManager(this);
        }
        if (hashSigner == null) {
            hashSigner = new HashSigner();
        }

        // Cleared first so that a serial from an earlier start is not reused when this intent has
        // none.
        serialNumber = null;
        try {
            serialNumber = intent.getStringExtra("serial_no");
            operationType = intent.getBooleanExtra("operation_type", false);
            if (TextUtils.isEmpty(serialNumber)) {
                if (biometricHandler == null) {
                    biometricHandler = new BiometricHandler(this,
                            this,
                            AppUtils.deviceType,
                            AppUtils.connType,
                            "");
                }
                biometricHandler.setBiometricCallback(this);
                // Device initialization completes asynchronously, and the flow continues in
                // onDeviceInitialized once the serial can be read.
                biometricHandler.biometricDeviceHandler.InitDevice();
            } else {
                checkRegistration();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Production certificate first, then pre-production. Example after a fresh registration: both
     * refresh flags are true, so "/p" is fetched; when that flag is cleared and the check passes,
     * "/pp" is fetched; the next call then finds both files and reports ready.
     */
    public final void checkCertificates() {
        File drt = new File(AppConstants.prodCertPath);
        File cert = new File(AppConstants.preProdCertPath);
        if (drt.exists() && !refreshProdCert) {
            if (cert.exists() && !refreshPreProdCert) {
                // Status 12 and the stored RD_STATUS_FLAG text mark the service ready, and the
                // service stops.
                AppUtils.sendStatus(12, this);
                rdPreferences.editor.putString("RD_STATUS_FLAG", "RD Service Ready");
                rdPreferences.editor.commit();
                stopSelf();
            } else {
                prodCert = false;
                certFilePath = AppConstants.preProdCertPath;
                fetchCertificateDetails("/pp");
            }
        } else {
            certFilePath = AppConstants.prodCertPath;
            prodCert = true;
            fetchCertificateDetails("/p");
        }
    }

    public final String buildRequest(String publicKey) {
        try {
            String timestamp = AppUtils.getTimestamp();
            // The signed data is the serial and the timestamp joined by "@", e.g. serial "123"
            // with timestamp T gives "123@T".
            String hashData = serialNumber + "@" + timestamp;
            boolean signed = false;
            try {
                // A new native signer is made for every request, so the session key and HMAC read
                // below come from the signing that just ran.
                hashSigner.hashInterface = new RdsHashInterface();
                // Only a return value of 0 from the native call counts as signed; any other value
                // or an exception makes the method return null.
                if (hashSigner.hashInterface.Rds_HashSign(hashData.getBytes(), 1) == 0) {
                    signed = true;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e1));
            }
            if (!signed) {
                return null;
            }

            Request request = new Request();
            Device device = new Device();
            device.setSlNo(serialNumber);
            device.setRdVer(AppConstants.rdVersion);
            device.setRdId(AppConstants.rdsId);
            device.setClId(AppConstants.clientId);
            device.setClVer(AppConstants.clientVersion);
            device.setMake(AppConstants.make);
            device.setHostType(AppConstants.hostType);
            device.setHostId(hostId);
            device.setModel(AppConstants.model);
            device.setDpId(AppConstants.dpId);
            // Only the key-rotation request passes a publicKey; the others leave pKey null.
            request.setpKey(publicKey);
            request.setDevice(device);
            request.setTs(timestamp);
            RdsHashInterface skeyInterface = hashSigner.hashInterface;
            // The encrypted session key and the HMAC buffer are taken from the same native
            // instance and are null if it is absent.
            request.setsKey(skeyInterface == null ? null : skeyInterface.getEncSkeyData());
            RdsHashInterface hmacInterface = hashSigner.hashInterface;
            request.setHmac(hmacInterface == null ? null : hmacInterface.getEncHmacBuffer());

            Gson gs = new Gson();
            // Gson leaves null fields out of the JSON by default, so requests without a public key
            // carry no pKey field.
            return gs.toJson(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void handleCertDetailsResponse(JSONObject jsonObject)
    {
        try
        {
            Response responseObj = new Gson().fromJson(jsonObject.toString(), Response.class);
            String responseStatus = responseObj.getRespStatus();
            // The status is compared with "Y" ignoring case, and on success only the first action
            // entry is used.
            if (responseStatus.equalsIgnoreCase("Y"))
            {
                if(responseObj.getNextAction() != null)
                {
                    nextAction = responseObj.getNextAction()[0];
                    String certPath = responseObj.getPath();
                    // The checksum and path are stored in AppConstants before branching, because
                    // updateStatus and verifyStoredCertificate read the checksum from there.
                    AppConstants.certChecksum = responseObj.getChkSum();
                    AppConstants.certPath = responseObj.getPath();
                    // An empty path sends status 16 whatever the action is.
                    if (TextUtils.isEmpty(certPath))
                    {
                        AppUtils.sendStatus(16, this);
                    }
                    else if (!TextUtils.isEmpty(nextAction))
                    {
                        if (nextAction.equals("SOFTWARE_UPDATE"))
                        {
                            updateSoftware();
                        }
                        else if (nextAction.equals("UPDATE_STATUS"))
                        {
                            updateStatus(certPath);
                        }
                        else if (nextAction.equals("KEY_ROTATION"))
                        {
                            rotateKeys();
                        }
                        else if (nextAction.equals("NO_ACTION_NECESSARY"))
                        {
                            // The ci value is compared with the checksum of the stored
                            // certificate; a pending production refresh is handled before a
                            // pre-production one, and with neither pending the certificate is
                            // downloaded again.
                            String spKey = responseObj.getCi();
                            if (refreshProdCert) {
                                refreshProdCert = false;
                                verifyStoredCertificate(spKey, "P", certPath);
                            } else if (refreshPreProdCert) {
                                refreshPreProdCert = false;
                                verifyStoredCertificate(spKey, "PP", certPath);
                            } else {
                                updateStatus(certPath);
                            }
                        }
                    }
                    else
                    {
                        AppUtils.sendStatus(16, this);
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(responseObj.getRespDesc()))
                {
                    Session.getInstance().value = responseObj.getRespDesc();
                }
                AppUtils.sendStatus(16, this);
            }
        }
        catch (Exception e)
        {
            try
            {
                // Any exception while handling the reply deletes the keystore key, so the next run
                // sees no valid key and rotates again.
                keyStoreManager.deleteKey(keyAlias);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            FirebaseCrash.log(Log.getStackTraceString(e));
            AppUtils.sendStatus(16, this);
            e.printStackTrace();
        }
    }

    public final void handleKeyRotationResponse(JSONObject jsonObject)
    {
        try
        {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            // A successful reply must carry the server key; without it status 15 is sent.
            if (response.getRespStatus().equalsIgnoreCase("Y"))
            {
                if (response.getSPKey() != null)
                {
                    if(response.getNextAction() != null)
                    {
                        nextAction = response.getNextAction()[0];
                        // An empty first action sends status 13, and the certificate-update and
                        // software-update actions start those steps without installing the key.
                        if (TextUtils.isEmpty(nextAction))
                        {
                            AppUtils.sendStatus(13, this);
                        }
                        else if (nextAction.equalsIgnoreCase("UIDAI_CERT_UPDATE"))
                        {
                            verifyCertificate(false);
                        }
                        else if (nextAction.equals("SOFTWARE_UPDATE"))
                        {
                            updateSoftware();
                        }
                        else
                        {
                            // Any other action installs the key: the Base64 server key is decoded
                            // to an X.509 certificate and stored with the private key from
                            // KeyStoreManager as a one-certificate chain and no password.
                            byte[] certBytes = Base64.decode(response.getSPKey(), Base64.NO_WRAP);
                            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                                    .generateCertificate(new ByteArrayInputStream(certBytes));
                            keyStoreManager.keyStore.setKeyEntry(keyAlias, keyStoreManager.privateKey, null,
                                    new Certificate[]{certificate});
                            // The checksum is taken over the Base64 text itself, not over the
                            // decoded certificate bytes.
                            spKeyChecksum = RdUtils.sha256Hex(response.getSPKey().getBytes());
                            // The device code comes from the reply's device object; an empty code
                            // makes saveDeviceProperties send status 15 and return false, after
                            // which status 13 follows.
                            if (saveDeviceProperties(serialNumber, response.getDevice().getDc(), AppConstants.dpId, spKeyChecksum))
                            {
                                AppUtils.logMessage(this, "Key Rotation Success");
                                checkCertificates();
                            }
                            else
                            {
                                AppUtils.sendStatus(13, this);
                            }
                        }
                    }
                }
                else
                {
                    AppUtils.sendStatus(15, this);
                }
            }
            else
            {
                if (!TextUtils.isEmpty(response.getRespDesc()))
                {
                    Session.getInstance().value = response.getRespDesc();

                }
                AppUtils.sendStatus(15, this);
            }
        }
        catch (Exception e)
        {
            try
            {
                // As in the other certificate handlers, an exception deletes the key before status
                // 15 is sent.
                keyStoreManager.deleteKey(keyAlias);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            AppUtils.sendStatus(15, this);
            e.printStackTrace();
        }


    }

    public final void handleRegistrationResponse(JSONObject jsonObject)
    {
        try
        {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y"))
            {
                // The expiry is stored and committed before the action is examined, so it is kept
                // even if a later step fails.
                long expiry = AppUtils.getRegistrationExpiry();
                rdPreferences.editor.putLong("reg_time", expiry);
                rdPreferences.editor.commit();
                if (response.getNextAction() != null)
                {
                    nextAction = response.getNextAction()[0];
                    // Each action is compared exactly; any other non-empty or empty first action
                    // falls through to status 13.
                    if (!TextUtils.isEmpty(nextAction) && nextAction.equals("UIDAI_CERT_UPDATE"))
                    {
                        verifyCertificate(false);
                    }
                    else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("KEY_ROTATION"))
                    {
                        rotateKeys();
                    }
                    else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("SOFTWARE_UPDATE"))
                    {
                        updateSoftware();
                    }
                    else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("NO_ACTION_NECESSARY"))
                    {
                        // Even with no action required, a key that is not valid is replaced: the
                        // properties file is cleared and keys are rotated.
                        if (!keyStoreManager.isKeyValid(keyAlias))
                        {
                            devicePropertyFile.clear();
                            rotateKeys();
                        }
                        else
                        {
                            checkCertificates();
                        }
                    }
                    else
                    {
                        AppUtils.sendStatus(13, this);
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(response.getRespDesc()))
                {
                    Session.getInstance().value = response.getRespDesc();
                }
                AppUtils.sendStatus(13, this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            // Unlike the certificate handlers, a failure here sends status 13 and leaves the key
            // in place.
            AppUtils.sendStatus(13, this);
        }
    }

    public final boolean saveDeviceProperties(String serialNo, String deviceCode, String uID, String certChkSum)
    {
        // Without a device code nothing is written, status 15 is sent and false is returned.
        if (TextUtils.isEmpty(deviceCode)) {
            AppUtils.sendStatus(15, this);
            return false;
        }

        boolean storedReg = isDeviceRegistered();
        Properties properties = new Properties();
        OutputStream stream = null;
        try {
            // An existing file is deleted only when its stored serial matches the current one; the
            // new stream overwrites the path in either case.
            if (storedReg) {
                AppUtils.deleteFile(new File(AppConstants.devicePropertiesPath));
            }
            stream = new FileOutputStream(AppConstants.devicePropertiesPath);
            // Three keys are written (serial_no, device_code and check_sum), and
            // isDeviceRegistered later reads serial_no back.
            properties.setProperty("serial_no", serialNo);
            properties.setProperty("device_code", deviceCode);
            properties.setProperty("check_sum", certChkSum);
            properties.store(stream, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                    // A close failure returns false, and in Java a return in finally replaces the
                    // true returned from the try block.
                    return false;
                }
            }
        }
    }

    /**
     * True only when the properties file exists and its serial_no equals serialNumber; a missing
     * file, an empty property, a null current serial or a read error all give false.
     */
    public final boolean isDeviceRegistered()
    {
        String serial = serialNumber;
        Properties properties = new Properties();
        boolean isRegistered = false;
        InputStream stream = null;
        try {
            if (!new File(AppConstants.devicePropertiesPath).exists()) {
                return false;
            }
            stream = new FileInputStream(AppConstants.devicePropertiesPath);
            properties.load(stream);
            if (!TextUtils.isEmpty(properties.getProperty("serial_no"))) {
                // Example: stored "123" with serialNumber "123" gives true; stored "123" with
                // serialNumber "456" gives false.
                isRegistered = properties.getProperty("serial_no").equals(serial);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isRegistered;
    }

    @Override
    public void onFileDownloaded(String path) {

    }

    @Override
    public void onCaptureCompleted(byte[] imageRaw, byte[] template, int templateLength) {

    }

    @Override
    public void onDeviceResponse(String msg) {

    }

    public final void handleSoftwareUpdateResponse(JSONObject jsonObject)
    {
        try
        {
            Response responseObj = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (responseObj.getRespStatus().equalsIgnoreCase("Y"))
            {
                if(responseObj.getNextAction() != null)
                {
                    nextAction = responseObj.getNextAction()[0];
                    // The update URL and both checksum values are stored in AppConstants for the
                    // component that installs the update.
                    AppConstants.softwareUpdateUrl = responseObj.getPath();
                    AppConstants.softwareUpdateChecksum = responseObj.getChecksum();
                    AppConstants.softwareUpdateChkSum = responseObj.getChkSum();
                    // An empty URL sends status 19, while a non-empty URL sends status 21 and
                    // stops the service.
                    if (TextUtils.isEmpty(AppConstants.softwareUpdateUrl)) {
                        AppUtils.sendStatus(19, this);
                    } else if (!TextUtils.isEmpty(AppConstants.softwareUpdateUrl)) {
                        AppUtils.sendStatus(21, this);
                        stopSelf();
                    } else {
                        AppUtils.sendStatus(19, this);
                        stopSelf();
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(responseObj.getRespDesc()))
                {
                    Session.getInstance().value = responseObj.getRespDesc();
                }
                AppUtils.sendStatus(19, this);
            }
        }
        catch (Exception e)
        {
            try
            {
                // On any exception the keystore key is deleted and status 19 is sent.
                keyStoreManager.deleteKey(keyAlias);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            FirebaseCrash.log(Log.getStackTraceString(e));
            AppUtils.sendStatus(19, this);
            e.printStackTrace();
        }
    }

    public final void handleCertUpdateResponse(JSONObject jsonObject)
    {
        try
        {
            Response responseObj = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (responseObj.getRespStatus().equalsIgnoreCase("Y"))
            {
                if (responseObj.getNextAction() != null)
                {
                    nextAction = responseObj.getNextAction()[0];
                    String certPath = responseObj.getPath();
                    AppConstants.certChecksum = responseObj.getChkSum();
                    AppConstants.certPath = responseObj.getPath();
                    // A certificate from the update endpoint is always treated as production, so
                    // saveChecksum writes the production checksum file.
                    prodCert = true;
                    if (TextUtils.isEmpty(certPath))
                    {
                        AppUtils.sendStatus(16, this);
                    }
                    else if (TextUtils.isEmpty(nextAction))
                    {
                        AppUtils.sendStatus(16, this);
                    }
                    else if (nextAction.equals("SOFTWARE_UPDATE"))
                    {
                        updateSoftware();
                    }
                    else if (nextAction.equals("UPDATE_STATUS"))
                    {
                        // The update action downloads into the production certificate path, and
                        // the download result then triggers a verify-only request through
                        // onStatus.
                        certFilePath = AppConstants.prodCertPath;
                        updateStatus(certPath);
                    }
                    else if (nextAction.equals("KEY_ROTATION"))
                    {
                        rotateKeys();
                    }
                    else if (nextAction.equals("NO_ACTION_NECESSARY"))
                    {
                        // With no action needed, control returns to the certificate file checks,
                        // which decide whether another certificate is still required.
                        checkCertificates();
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(responseObj.getRespDesc()))
                {
                    Session.getInstance().value = responseObj.getRespDesc();
                }
                AppUtils.sendStatus(16, this);
            }
        }
        catch (Exception e)
        {
            try
            {
                // On any exception the keystore key is deleted and status 16 is sent.
                keyStoreManager.deleteKey(keyAlias);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            AppUtils.sendStatus(16, this);
        }
    }

    public final boolean saveChecksum(String checkSum)
    {
        Properties properties = new Properties();
        OutputStream stream = null;
        try
        {
            // prodCert picks both the target file and the property key; each call replaces that
            // file with a single entry.
            if (!prodCert)
            {
                stream = new FileOutputStream(AppConstants.preProdChecksumPath);
                properties.setProperty("uidaiprepro_checksum", checkSum);
            }
            else
            {
                stream = new FileOutputStream(AppConstants.prodChecksumPath);
                properties.setProperty("uidaipro_checksum", checkSum);
            }
            properties.store(stream, null);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            return false;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                    // As in saveDeviceProperties, a close failure returns false in place of the
                    // try block's true.
                    return false;
                }
            }
        }
    }

    /**
     * Handles a verify-only reply. UPDATE_STATUS with a path saves the checksum, downloads the
     * certificate and verifies again, and NO_ACTION_NECESSARY goes back to the certificate file checks.
     */
    public final void handleCertVerifyResponse(JSONObject jsonObject)
    {
        try
        {
            Response responseObj = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (responseObj.getRespStatus().equalsIgnoreCase("Y"))
            {
                if(responseObj.getNextAction() != null)
                {
                    nextAction = responseObj.getNextAction()[0];
                    String certPath = responseObj.getPath();
                    if (!TextUtils.isEmpty(nextAction) && nextAction.equals("UPDATE_STATUS"))
                    {
                        if (TextUtils.isEmpty(certPath)) {
                            AppUtils.sendStatus(16, this);
                        } else {

                            // The downloaded certificate always goes to the production path,
                            // whatever certFilePath held before.
                            certFilePath = AppConstants.prodCertPath;
                            updateStatus(certPath);
                        }
                    }
                    else if (nextAction.equals("SOFTWARE_UPDATE"))
                    {
                        updateSoftware();
                    }
                    else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("KEY_ROTATION"))
                    {
                        rotateKeys();
                    }
                    else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("NO_ACTION_NECESSARY"))
                    {
                        checkCertificates();
                    }
                }
            }
            else
            {
                if (!TextUtils.isEmpty(responseObj.getRespDesc()))
                {
                    Session.getInstance().value = responseObj.getRespDesc();
                }
                AppUtils.sendStatus(16, this);
            }
        }
        catch (Exception e)
        {
            try
            {
                // On any exception the keystore key is deleted and status 16 is sent.
                keyStoreManager.deleteKey(keyAlias);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            FirebaseCrash.log(Log.getStackTraceString(e));
            AppUtils.sendStatus(16, this);
            e.printStackTrace();
        }
    }
}
