package rd.lib.device.core.keystore;

import android.content.Context;

import com.dallavan.client.core.keystore.KeyStoreManager;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs and verifies data with the AndroidKeyStore key and certificate under an alias
 * (SHA256withRSA, the key KeyRotationTask makes).
 */
public class DeviceSigner {
    public KeyStore keyStore;

    /**
     * context is not used. The key store comes from KeyStoreManager.
     */
    public DeviceSigner(Context context) {
        keyStore = new KeyStoreManager().keyStore;
    }

    public byte[] sign(byte[] data, String alias) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The password is null, as AndroidKeyStore keys take none.
        signature.initSign((PrivateKey) keyStore.getKey(alias, null));
        signature.update(data);
        return signature.sign();
    }

    /**
     * Checks the first length bytes of sign against data with the certificate under alias.
     */
    public boolean verify(byte[] data, byte[] sign, int length, String alias) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyStore.getCertificate(alias));
        signature.update(data);
        // Only the first length bytes of sign are checked, so a larger buffer can be passed
        // together with the real signature length.
        return signature.verify(sign, 0, length);
    }
}
