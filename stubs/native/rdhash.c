/* Stand-in for librdhash.so, one of the three libraries behind com.telvero.rdserivejni.RdsHashInterface
 * (the maker's library and keys can't be had; the key below is this stand-in's own).
 * NativeRdsHashSign(in, mode): refuses empty input or an empty id before '@' ("serial@ts"); else draws a
 * fresh 32-byte session key, keeps it AES-256-encrypted under the stand-in key and the HMAC-SHA256 of the
 * input under the session key, both Base64, for getEncSkeyData() and getEncHmacBuffer(). mode is not used.
 * The kept values are the library's (one signer at a time), read right after signing on the same object. */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

static const char secret[] = "rdhash stand-in secret";
static char skey_b64[48], hmac_b64[48];

JNIEXPORT jint JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_NativeRdsHashSign(
        JNIEnv *env, jobject self, jbyteArray in, jint mode) {
    skey_b64[0] = hmac_b64[0] = 0;
    if (!in) return -1;
    jsize len = (*env)->GetArrayLength(env, in);
    if (len == 0) return -1;
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    int rc = -2;
    unsigned char skey[32], master[32], enc[32], mac[32];
    unsigned int n = sizeof mac;
    int outl = 0;
    if (p[0] != '@' && RAND_bytes(skey, sizeof skey) == 1) {
        SHA256((const unsigned char *)secret, sizeof secret, master);
        EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
        if (c && EVP_EncryptInit_ex(c, EVP_aes_256_ecb(), NULL, master, NULL) == 1
                && EVP_CIPHER_CTX_set_padding(c, 0) == 1
                && EVP_EncryptUpdate(c, enc, &outl, skey, sizeof skey) == 1 && outl == sizeof enc
                && HMAC(EVP_sha256(), skey, sizeof skey, (const unsigned char *)p, len, mac, &n)) {
            EVP_EncodeBlock((unsigned char *)skey_b64, enc, sizeof enc);
            EVP_EncodeBlock((unsigned char *)hmac_b64, mac, n);
            rc = 0;
        }
        EVP_CIPHER_CTX_free(c);
    }
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_getEncSkeyData(JNIEnv *env, jobject self) {
    return skey_b64[0] ? (*env)->NewStringUTF(env, skey_b64) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_getEncHmacBuffer(JNIEnv *env, jobject self) {
    return hmac_b64[0] ? (*env)->NewStringUTF(env, hmac_b64) : NULL;
}
