/* Stand-in for libBTSecurity.so, one of the three libraries behind com.telvero.rdserivejni.RdsHashInterface:
 * the Bluetooth message frame (the maker's library and keys can't be had; the secret below is its own).
 * FrameBTRequest(data, mac): 0x02, 2-byte big-endian length of the rest, 12-byte nonce, AES-256-GCM
 * ciphertext of data, 16-byte tag; key = SHA-256(secret, mac), the 3-byte header authenticated too.
 * ParseBTResponse(frame, key): the data back, or null for a frame that is malformed or was altered. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

static const char secret[] = "BTSecurity stand-in secret";

static void frame_key(JNIEnv *env, jbyteArray mac, unsigned char key[32]) {
    jsize len = (*env)->GetArrayLength(env, mac);
    unsigned char *buf = malloc(sizeof secret + len);
    memcpy(buf, secret, sizeof secret);
    (*env)->GetByteArrayRegion(env, mac, 0, len, (jbyte *)buf + sizeof secret);
    SHA256(buf, sizeof secret + len, key);
    free(buf);
}

/* enc 1 seals in (n bytes) into out; enc 0 opens in (n ciphertext bytes, tag after it) into out. */
static int gcm(int enc, const unsigned char *key, const unsigned char *hdr, const unsigned char *nonce,
               const unsigned char *in, int n, unsigned char *out, unsigned char *tag) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l = 0, ok = c && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, nonce, enc) == 1
            && EVP_CipherUpdate(c, NULL, &l, hdr, 3) == 1
            && EVP_CipherUpdate(c, out, &l, in, n) == 1
            && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, tag) == 1)
            && EVP_CipherFinal_ex(c, out + l, &l) == 1
            && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, tag) == 1);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_FrameBTRequest(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray mac) {
    if (!data || !mac) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    if (n > 0xFFFF - 28) return NULL;
    unsigned char key[32], *f = malloc(31 + n), *d = malloc(n + 1);
    jbyteArray out = NULL;
    frame_key(env, mac, key);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)d);
    f[0] = 0x02; f[1] = (n + 28) >> 8; f[2] = (n + 28) & 0xFF;
    if (RAND_bytes(f + 3, 12) == 1 && gcm(1, key, f, f + 3, d, n, f + 15, f + 15 + n)) {
        out = (*env)->NewByteArray(env, 31 + n);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, 31 + n, (jbyte *)f);
    }
    free(f); free(d);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_ParseBTResponse(
        JNIEnv *env, jobject self, jbyteArray frame, jbyteArray mac) {
    if (!frame || !mac) return NULL;
    jsize len = (*env)->GetArrayLength(env, frame);
    if (len < 31) return NULL;
    unsigned char key[32], *f = malloc(len), *d = malloc(len);
    jbyteArray out = NULL;
    int n = len - 31;
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *)f);
    frame_key(env, mac, key);
    if (f[0] == 0x02 && ((f[1] << 8) | f[2]) == len - 3 && gcm(0, key, f, f + 3, f + 15, n, d, f + 15 + n)) {
        out = (*env)->NewByteArray(env, n);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)d);
    }
    free(f); free(d);
    return out;
}
