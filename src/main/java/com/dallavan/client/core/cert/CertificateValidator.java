package com.dallavan.client.core.cert;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.dallavan.xml.AppConstants;

/**
 * Reads a stored auth certificate file and checks it.
 */
public class CertificateValidator {
    /**
     * Null until verify reads a file. It is set before the validity check, so it can hold an
     * expired certificate after verify returns false.
     */
    public X509Certificate certificate;

    /**
     * The context is not kept.
     */
    public CertificateValidator(Context context) {
    }

    /**
     * "P" reads the prod certificate, any other type the pre-prod one. True when the file holds an
     * X.509 certificate within its validity.
     */
    public boolean verify(String certType) {
        String path = "P".equals(certType) ? AppConstants.prodCertPath : AppConstants.preProdCertPath;
        // Try-with-resources closes the stream on every path, including a parse failure.
        try (InputStream stream = new FileInputStream(path)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(stream);
            // Checked against the device clock; throws for a certificate that is expired or not
            // yet valid.
            certificate.checkValidity();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The certificate identifier as the server's ci gives it: the expiry date, yyyyMMdd.
     */
    public String getChecksum() {
        // Call only after verify has read a certificate, because the field is null before that.
        // The date uses the default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(certificate.getNotAfter());
    }
}
