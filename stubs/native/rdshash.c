/* Stand-in for librdshash.so, one of the three libraries behind com.telvero.rdserivejni.RdsHashInterface
 * (the maker's library and keys can't be had; the secret below is this stand-in's own).
 * DRTHashGen(data, type): hex HMAC-SHA256 of data under the key of that type.
 * DRTHashVerify(data, hash, other, type): 0 when hash is that hex string (any case), 1 otherwise;
 * other is not part of the hash (DRTHashGen takes none). */
#include <jni.h>
#include <string.h>
#include <strings.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>

static const char secret[] = "rdshash stand-in secret";

static void drt_hash(JNIEnv *env, jbyteArray data, jint type, char hex[65]) {
    unsigned char buf[sizeof secret + 4], key[32], mac[32];
    unsigned int n = sizeof mac;
    memcpy(buf, secret, sizeof secret);
    for (int i = 0; i < 4; i++) buf[sizeof secret + i] = (unsigned char)(type >> (24 - 8 * i));
    SHA256(buf, sizeof buf, key);
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    HMAC(EVP_sha256(), key, sizeof key, (const unsigned char *)p, len, mac, &n);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", mac[i]);
}

JNIEXPORT jstring JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_DRTHashGen(
        JNIEnv *env, jobject self, jbyteArray data, jint type) {
    char hex[65];
    if (!data) return NULL;
    drt_hash(env, data, type, hex);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jint JNICALL Java_com_telvero_rdserivejni_RdsHashInterface_DRTHashVerify(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray hash, jbyteArray other, jint type) {
    char hex[65];
    if (!data || !hash || (*env)->GetArrayLength(env, hash) != 64) return 1;
    drt_hash(env, data, type, hex);
    jbyte *h = (*env)->GetByteArrayElements(env, hash, NULL);
    int rc = strncasecmp(hex, (const char *)h, 64) == 0 ? 0 : 1;
    (*env)->ReleaseByteArrayElements(env, hash, h, JNI_ABORT);
    return rc;
}
