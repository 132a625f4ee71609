/* Stand-in for libhash.so, the native side of com.telvero.datasec.SecHashInterface. The maker's
 * library and keys can't be had: the secret below is this stand-in's own, so nothing the maker
 * encrypted (e.g. the app signature value) opens with it.
 * NativeHashSign(data, slot): HMAC-SHA256 of data under the slot's key (32 bytes, an AES-256 key).
 * NativeHashSignDec(enc, slot): the slot's AES key (SHA-256 of secret and slot); null for no input. */
#include <jni.h>
#include <string.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>

static const char secret[] = "hash stand-in secret";

static void slot_key(jint slot, unsigned char key[32]) {
    unsigned char buf[sizeof secret + 4];
    memcpy(buf, secret, sizeof secret);
    for (int i = 0; i < 4; i++) buf[sizeof secret + i] = (unsigned char)(slot >> (24 - 8 * i));
    SHA256(buf, sizeof buf, key);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_telvero_datasec_SecHashInterface_NativeHashSign(
        JNIEnv *env, jobject self, jbyteArray data, jint slot) {
    if (!data) return NULL;
    unsigned char key[32], mac[32];
    unsigned int n = sizeof mac;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    slot_key(slot, key);
    HMAC(EVP_sha256(), key, sizeof key, (const unsigned char *)p, len, mac, &n);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return to_java(env, mac, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_telvero_datasec_SecHashInterface_NativeHashSignDec(
        JNIEnv *env, jobject self, jbyteArray enc, jint slot) {
    if (!enc || (*env)->GetArrayLength(env, enc) == 0) return NULL;
    unsigned char key[32];
    slot_key(slot, key);
    return to_java(env, key, sizeof key);
}
