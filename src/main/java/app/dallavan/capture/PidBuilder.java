/*
 * Turns the per-capture biometric maps into one serialized PID_DATA string. The caller fills the
 * public fields first: the context, key alias, image/template/quality maps keyed by capture index,
 * pidOptions and the device identity values. Then it calls start() and reads pidData only when
 * start() returns true. start() builds the Pid XML in capture order and signs each biometric with
 * DeviceSigner. It encrypts the XML with encrypt(), encrypts the session key with the certificate
 * chosen from pidOptions.env and AppConstants.checksumMismatch, and serializes everything with the
 * Simple XML Persister. Any exception or a capture with neither image nor template makes start()
 * return false and leaves pidData as it was.
 */
package app.dallavan.capture;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.PidData;
import com.telvero.register.device.model.Resp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.simpleframework.xml.core.Persister;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;
import app.dallavan.xml.PidOptsValidation;
import rd.lib.device.core.keystore.DeviceSigner;

/**
 * Builds the PID_DATA of a finished capture (PID 2.0): the Pid XML with one signed Bio per
 * capture, encrypted with AES-256-GCM under a fresh session key; the session key encrypted with
 * the UIDAI auth certificate of the environment (Skey, ci = certificate expiry); the encrypted
 * SHA-256 of the Pid (Hmac); the Resp and the DeviceInfo.
 */
public class PidBuilder {

    public Context context;
    // Keystore alias of the device key that signs each biometric (bs)
    public String keyAlias;
    // Device code (dc) given at registration
    public String model;
    /**
     * Keyed by capture index 0 to listPosh.size() - 1; an index missing from imageMap falls back
     * to templateMap, and a missing quality adds nothing to the total.
     */
    public HashMap<Integer, byte[]> imageMap, templateMap;
    public HashMap<Integer, Integer> statusMap, qualityMap;
    public String serialNo;
    /**
     * Supplies listPosh (its size is the capture count), version, the optional wadh and otp, env
     * and the Data format.
     */
    public PidOptsValidation pidOptions;
    // Base64 device certificate (mc)
    public String deviceCertificate;
    // Model id (mi)
    public String deviceCode;
    public Validator validator = new Validator();
    /**
     * Output of start(); it is set only after every step has succeeded.
     */
    public String pidData;

    public PidBuilder(Context context) {
        this.context = context;
    }

    public static class Validator {
        /**
         * Production (P, or no env) and pre-production (PP) are served; any other env is not.
         */
        public boolean isValidEnvironment(String env) {
            return env == null || env.equals("P") || env.equals("PP");
        }
    }

    public boolean start() {
        try {
            String ts = AppUtils.getTimestamp();
            DeviceSigner signer = new DeviceSigner(context);
            int count = pidOptions.listPosh.size();
            int qualityTotal = 0;
            StringBuilder pid = new StringBuilder();
            pid.append("<Pid ts=\"").append(ts).append("\" ver=\"").append(pidOptions.version).append("\"");
            if (!TextUtils.isEmpty(pidOptions.wadh)) {
                pid.append(" wadh=\"").append(pidOptions.wadh).append("\"");
            }
            pid.append("><Bios>");
            for (int i = 0; i < count; i++) {
                // The image is preferred over the template. If both are missing for an index,
                // start() stops with false before any encryption.
                byte[] bio = imageMap.get(i) != null ? imageMap.get(i) : templateMap.get(i);
                if (bio == null) {
                    return false;
                }
                // The signature covers the raw biometric bytes, and the Bio body carries those
                // same bytes in Base64, so a verifier can check bs against the decoded body.
                String bs = Base64.encodeToString(signer.sign(bio, keyAlias), Base64.NO_WRAP);
                pid.append("<Bio type=\"IIR\" posh=\"").append(pidOptions.listPosh.get(i)).append("\" bs=\"").append(bs).append("\">")
                        .append(Base64.encodeToString(bio, Base64.NO_WRAP)).append("</Bio>");
                if (qualityMap.get(i) != null) {
                    qualityTotal += qualityMap.get(i);
                }
            }
            pid.append("</Bios>");
            if (!TextUtils.isEmpty(pidOptions.otp)) {
                pid.append("<Pv otp=\"").append(pidOptions.otp).append("\"/>");
            }
            pid.append("</Pid>");

            // Session key; the GCM IV is the last 12 bytes of ts and the AAD its last 16
            byte[] skey = new byte[32];
            new SecureRandom().nextBytes(skey);
            byte[] tsBytes = ts.getBytes("UTF-8");
            byte[] iv = Arrays.copyOfRange(tsBytes, tsBytes.length - 12, tsBytes.length);
            byte[] aad = Arrays.copyOfRange(tsBytes, tsBytes.length - 16, tsBytes.length);
            byte[] pidBytes = pid.toString().getBytes("UTF-8");
            byte[] encPid = encrypt(skey, iv, aad, pidBytes);
            // Data is the plain ts bytes followed by the GCM output. For a 19-byte ts and a
            // 1000-byte Pid, that is 19 + 1000 + 16 tag bytes = 1035 bytes.
            byte[] data = new byte[tsBytes.length + encPid.length];
            System.arraycopy(tsBytes, 0, data, 0, tsBytes.length);
            System.arraycopy(encPid, 0, data, tsBytes.length, encPid.length);
            // The 32-byte SHA-256 of the plain Pid goes through the same key, IV and AAD, giving
            // 48 bytes before Base64.
            byte[] hmac = encrypt(skey, iv, aad, MessageDigest.getInstance("SHA-256").digest(pidBytes));

            String env = pidOptions.env;
            String certPath;
            // "PP" takes the pre-prod file. Everything else, including a null or "P" env, takes a
            // prod file: the latest one when checksumMismatch is set, otherwise the stored one.
            if ("PP".equals(env)) {
                certPath = AppConstants.preProdCertPath;
            } else if (AppConstants.checksumMismatch) {
                certPath = AppConstants.latestProdCertPath;
            } else {
                certPath = AppConstants.prodCertPath;
            }
            InputStream certStream = new FileInputStream(certPath);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
            certStream.close();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            // ci is the certificate's notAfter formatted in the device's default time zone; US
            // locale keeps the digits ASCII.
            String ci = new SimpleDateFormat("yyyyMMdd", Locale.US).format(certificate.getNotAfter());

            Resp resp = new Resp();
            resp.setErrCode("0");
            resp.setErrInfo("Success");
            resp.setFCount("0");
            resp.setFType("0");
            resp.setICount(String.valueOf(count));
            resp.setIType("0");
            resp.setPCount("0");
            resp.setPType("0");
            resp.setNmPoints("0");
            // Integer mean over every capture, including captures without a quality value. For
            // example, qualities 70 and 85 over 2 captures give 155 / 2 = 77.
            resp.setQScore(String.valueOf(count == 0 ? 0 : qualityTotal / count));

            DeviceInfo deviceInfo = AppUtils.buildDeviceInfo(model, AppConstants.rdsId, deviceCertificate, deviceCode, AppConstants.dpId, AppConstants.rdVersion, serialNo);

            PidData result = new PidData();
            result.setResp(resp);
            result.setDeviceInfo(deviceInfo);
            result.setSkey(new PidData.Skey(ci, Base64.encodeToString(rsa.doFinal(skey), Base64.NO_WRAP)));
            result.setHmac(Base64.encodeToString(hmac, Base64.NO_WRAP));
            result.setData(new PidData.Data(pidOptions.format, Base64.encodeToString(data, Base64.NO_WRAP)));

            StringWriter writer = new StringWriter();
            new Persister().write(result, writer);
            // Persister output is multi-line; removing CR and LF makes pidData a single line for
            // the caller.
            pidData = writer.toString().replaceAll("\n|\r", "");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * GCM with a 128-bit tag appends 16 bytes to the output. The AAD must be fed before doFinal,
     * and a decryptor needs the same key, IV and AAD.
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] aad, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }
}
