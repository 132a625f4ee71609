package com.dallavan.client.core.keystore;

import android.content.Context;
import android.os.AsyncTask;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.dallavan.client.core.network.ResponseListener;
import com.dallavan.client.core.network.ServerRequest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import app.dallavan.xml.AppConstants;
import app.dallavan.xml.AppUtils;

/**
 * Keeps the device key in the AndroidKeyStore: KeyRotationTask makes a new key pair and sends its
 * public key to the server, whose certificate then goes under the same alias.
 */
public class KeyStoreManager {
    /**
     * Stays null when no AndroidKeyStore provider can be had, because the constructor only logs
     * the failure.
     */
    public KeyStore keyStore;
    /**
     * Set only by KeyRotationTask on its background thread. It is null until a rotation has made a
     * key.
     */
    public PrivateKey privateKey;
    /**
     * Must also be a Context and a ResponseListener, because KeyRotationTask casts it to both.
     */
    public Callback callback;

    /**
     * Implemented by the service that signs requests and takes the server's replies.
     */
    public interface Callback {
        /**
         * Returns the signed JSON body of the key-rotation request. A null or empty result makes
         * the task report status 20.
         */
        String buildRequest(String publicKey);
    }

    public KeyStoreManager() {
        // Enough for keystore queries, but KeyRotationTask needs a callback.
        this(null);
    }

    public KeyStoreManager(Callback callback) {
        this.callback = callback;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore is loaded with null parameters, because it takes no stream or
            // password.
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteKey(String alias) throws KeyStoreException {
        // The key and its certificate share the alias, so both go together.
        keyStore.deleteEntry(alias);
    }

    /**
     * True when alias holds a key whose certificate is within its validity.
     */
    public boolean isKeyValid(String alias) {
        try {
            ((X509Certificate) keyStore.getCertificate(alias)).checkValidity();
            // A certificate entry without a private key is not enough.
            return keyStore.isKeyEntry(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes every entry of the keystore.
     */
    public void resetKeystore() {
        try {
            // Collections.list copies the aliases first, so deleting inside the loop does not
            // disturb the enumeration.
            for (String alias : Collections.list(keyStore.aliases())) {
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            // A failure part-way through leaves the remaining entries in place.
            e.printStackTrace();
        }
    }

    /**
     * Base64 (no wrap) of the certificate stored at alias, or null when there is none. The flag is
     * not used.
     */
    public String decryptValue(String alias, boolean flag) throws Exception {
        // A null alias returns null without querying the keystore.
        Certificate certificate = alias == null ? null : keyStore.getCertificate(alias);
        if (certificate == null) {
            return null;
        }
        return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Generates the RSA key pair under alias off the main thread, then sends the key-rotation
     * request with its public key; the reply goes to the callback as ResponseListener. Status 15
     * when the key cannot be made, 20 when the request cannot be signed.
     */
    public class KeyRotationTask extends AsyncTask<Void, Void, String> {
        public final String alias;

        public KeyRotationTask(String alias) {
            this.alias = alias;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The pair is made inside AndroidKeyStore, and the private key never leaves it;
                // only a handle comes back.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // A new pair under an existing alias replaces the old key. The key allows only
                // SHA-256 with PKCS#1 v1.5 signatures.
                generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build());
                KeyPair keyPair = generator.generateKeyPair();
                // Written on the background thread. Read it only after onPostExecute has run.
                privateKey = keyPair.getPrivate();
                // DER-encoded X.509 SubjectPublicKeyInfo, base64 on one line.
                return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                // A null return tells onPostExecute to report status 15.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String publicKey) {
            if (publicKey == null) {
                AppUtils.sendStatus(15, (Context) callback);
                return;
            }
            // The callback puts the new public key into the signed request.
            String jsonBody = callback.buildRequest(publicKey);
            if (TextUtils.isEmpty(jsonBody)) {
                AppUtils.sendStatus(20, (Context) callback);
                return;
            }
            ServerRequest serverRequest = new ServerRequest((ResponseListener) callback);
            // Waits 20 s for the connection and 60 s for the reply.
            serverRequest.connectTimeout = 20000;
            serverRequest.readTimeout = 60000;
            // Method 1 posts the body as JSON.
            serverRequest.send(jsonBody, AppConstants.baseUrl + AppConstants.keyRotationPath, 1);
        }
    }
}
