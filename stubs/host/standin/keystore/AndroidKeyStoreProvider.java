/*
 * Keeps keys and certificates in one static in-memory map shared by every Store instance;
 * Generator and the set methods fill it, and the get methods read from it.
 */
package standin.keystore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore and
 * an RSA KeyPairGenerator keeping keys in memory for the JVM. It is registered by the JVM that
 * runs the app (security.provider.13 in java.security beside this file, named by surefire's
 * argLine), so it is loaded by the system class loader: the KeyGenParameterSpec, which comes from
 * the Robolectric sandbox, is read by reflection. A generated key gets a self-signed certificate
 * (subject, serial and validity from the spec); setKeyEntry/setCertificateEntry replace it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /** alias -> {private key or null, certificate chain}, shared by every KeyStore instance. */
    static final Map<String, Object[]> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in of Android's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** An X.509 v3 certificate for key, signed by the RSA issuerKey (SHA256 with RSA). */
    public static X509Certificate issue(PublicKey key, String subject, PrivateKey issuerKey, String issuer,
                                        BigInteger serial, Date from, Date to) throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setSignature(alg);
        tbs.setIssuer(new X500Name(issuer));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(from));
        tbs.setEndDate(new Time(to));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(issuerKey);
        signer.update(body.getEncoded(ASN1Encoding.DER));
        byte[] der = new DERSequence(new ASN1Encodable[]{body, alg, new DERBitString(signer.sign())}).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : ((Certificate[]) entry[1]).clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : ((Certificate[]) entry[1])[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of each call, not the time the entry was made as Android's keystore
            // does, so two calls for the same alias return different dates.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[]{key, chain.clone()});
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Object[]{null, new Certificate[]{cert}});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry != null && entry[0] != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry != null && entry[0] == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Object[]> e : ENTRIES.entrySet()) {
                    if (((Certificate[]) e.getValue()[1])[0].equals(cert)) return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android keystore is not written to a stream");
        }

        /**
         * Ignores both the stream and the password, so any stream loads nothing, whereas Android's
         * keystore throws when it is given a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes the RSA pair with the JDK, keeps it under the spec's alias and returns it. */
    public static final class Generator extends KeyPairGeneratorSpi {
        Object spec;
        int size = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected, got " + params);
            }
            spec = params;
            // Only the size, subject, serial, validity and alias are read from the spec; its
            // purposes, digests, paddings and user-authentication rules are ignored, so the key
            // works for uses that Android's keystore would refuse.
            int keySize = (Integer) get("getKeySize");
            if (keySize > 0) size = keySize;
        }

        Object get(String getter) {
            try {
                return spec.getClass().getMethod(getter).invoke(spec);
            } catch (Exception e) {
                throw new IllegalStateException(getter, e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA");
                jdk.initialize(size);
                // The private key is a plain JDK key whose encoded bytes can be read, unlike an
                // Android keystore key, whose getEncoded gives null.
                KeyPair pair = jdk.generateKeyPair();
                String subject = String.valueOf(get("getCertificateSubject"));
                Certificate cert = issue(pair.getPublic(), subject, pair.getPrivate(), subject,
                        (BigInteger) get("getCertificateSerialNumber"), (Date) get("getCertificateNotBefore"),
                        (Date) get("getCertificateNotAfter"));
                ENTRIES.put((String) get("getKeystoreAlias"), new Object[]{pair.getPrivate(), new Certificate[]{cert}});
                return pair;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
