/*
 * Static helpers for hex encoding, reading a whole file, reading the device serial property, and
 * MD5 and SHA-256 digests. Failures are printed and returned as null or an empty string rather
 * than thrown.
 */
package app.dallavan.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class RdUtils {

    public static char[] hexChars = "0123456789abcdef".toCharArray();

    /**
     * Two uppercase hex digits per byte; for example, bytes 0x0A and 0xFF give 0AFF.
     */
    public static String toHex(byte[] b) {
        StringBuffer buf = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask turns a signed byte such as -1 into 255; without it, toHexString would
            // return ffffffff.
            int v = b[i] & 0xFF;
            // Values below 0x10 print as one digit, so the leading zero keeps each byte two
            // characters wide.
            if (v < 0x10) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(v));
        }
        return buf.toString().toUpperCase();
    }

    /**
     * The buffer is sized from file.length(). Any exception, such as a missing file, returns null.
     */
    public static byte[] readFileBytes(String filename) {
        try {
            File file = new File(filename);
            byte[] b = new byte[(int) file.length()];
            try (FileInputStream fs = new FileInputStream(file)) {
                fs.read(b);
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the ro.serialno property through android.os.SystemProperties, which is reached by
     * reflection, and returns null if the lookup throws.
     */
    public static String getSerialNumber() {
        String serialNumber;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            serialNumber = (String) get.invoke(c, "ro.serialno");

        } catch (Exception e) {
            System.out.println("Some error occured : "+e.getMessage());
            return null;
        }

        return serialNumber;
    }

    /**
     * Reads the stream to its end without closing it and returns 32 lowercase hex digits, or an
     * empty string if anything throws.
     */
    public static String md5Hex(InputStream stream) {
        String result = "";
        try {
            byte[] buffer = new byte[4096];
            int readBytes;

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            while((readBytes = stream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, readBytes);
            }

            byte[] digest = messageDigest.digest();

            StringBuilder sb = new StringBuilder(32);
            for (final byte b : digest) {
                // High nibble first; byte 0xAB gives a then b. The mask drops the sign bits that
                // the shift keeps on negative bytes.
                sb.append(hexChars[(b >> 4) & 0xF]);
                sb.append(hexChars[b & 0xF]);
            }

            result = sb.toString();

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 64 uppercase hex digits, unlike md5Hex's lowercase output, or null if the digest
     * fails.
     */
    public static String sha256Hex(byte[] buffer) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            result = toHex(digest.digest(buffer));

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
}
