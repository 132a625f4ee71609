/*
 * Implements X509TrustManager by forwarding every client and server chain check to the first
 * X509TrustManager produced by the platform's default TrustManagerFactory. That manager is looked
 * up once, in the constructor. If the lookup fails, both checks throw CertificateException and the
 * list of accepted issuers is empty.
 */
package app.dallavan.xml;

import com.telvero.register.device.utilis.DownloadFile;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is delegated to the platform default trust manager, so untrusted
 * chains are rejected.
 */
public class DelegatingTrustManager implements X509TrustManager {
    // Certificates are checked against the platform's default trust store
    private final X509TrustManager defaultTrustManager;

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                   String authType)
            throws CertificateException {
        requireDefaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                   String authType)
            throws CertificateException {
        requireDefaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array rather than null keeps callers that iterate the issuers working when no
        // default manager exists.
        if (defaultTrustManager == null) {
            return new X509Certificate[0];
        }
        return defaultTrustManager.getAcceptedIssuers();
    }

    public DelegatingTrustManager(DownloadFile file) {
        defaultTrustManager = findDefaultTrustManager();
    }

    /**
     * Turns a missing default manager into a CertificateException, so a chain is never accepted
     * without a real check.
     */
    private X509TrustManager requireDefaultTrustManager() throws CertificateException {
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        return defaultTrustManager;
    }

    /**
     * Returns null when the algorithm or init throws, or when the factory yields no
     * X509TrustManager; the constructor stores that null as is.
     */
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

}
