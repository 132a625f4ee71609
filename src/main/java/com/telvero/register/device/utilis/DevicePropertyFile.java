package com.telvero.register.device.utilis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import app.dallavan.xml.AppConstants;

/**
 * Reads the files RegistrationService writes: the device properties (serial_no, device_code,
 * check_sum) and the checksums of the prod and pre-prod auth certificates.
 */
public class DevicePropertyFile {

    public DevicePropertyFile() {
    }

    /**
     * Returns null when the file is missing and also when it cannot be read, so callers cannot
     * tell the two apart. The stream is closed on every path.
     */
    public final Properties load(String path) {
        Properties properties = new Properties();
        InputStream stream = null;
        try {
            // A missing file is the normal state before registration, so this returns null without
            // logging.
            if (!new File(path).exists()) {
                return null;
            }
            stream = new FileInputStream(path);
            // Properties.load reads key=value lines as ISO-8859-1.
            properties.load(stream);
            return properties;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A value of the prod certificate checksum file, e.g. "uidaipro_checksum"; null when absent.
     */
    public String getProperty(String key) {
        Properties properties = load(AppConstants.prodChecksumPath);
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * A value of the pre-prod certificate checksum file, e.g. "uidaiprepro_checksum".
     */
    public String getPreProdProperty(String key) {
        Properties properties = load(AppConstants.preProdChecksumPath);
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * {serial_no, device_code, check_sum} of the registered device, or null when not registered.
     */
    public String[] getSystemProperties() {
        Properties properties = load(AppConstants.devicePropertiesPath);
        if (properties == null) {
            return null;
        }
        // Any of the three values is null when its key is missing from the file.
        return new String[]{properties.getProperty("serial_no"), properties.getProperty("device_code"), properties.getProperty("check_sum")};
    }

    /**
     * The SHA-256 (hex) of the certificate stored in the keystore at registration.
     */
    public String getKeystoreChecksum() {
        Properties properties = load(AppConstants.devicePropertiesPath);
        // Reads the same file as getSystemProperties and returns its third value.
        return properties == null ? null : properties.getProperty("check_sum");
    }

    /**
     * Removes the device properties, so the device counts as not registered.
     */
    public void clear() {
        // Deleting a file that is already gone does nothing, so calling clear twice has no further
        // effect.
        new File(AppConstants.devicePropertiesPath).delete();
    }
}
