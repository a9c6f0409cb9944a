/* Stand-in for the native offpsd-lib behind rollup.wifiblelockapp.OffPsd (offline password generator):
 * genPsd only, as nothing calls OffPsd.stringFromJNI. */
#include <jni.h>
#include <stdint.h>

static uint64_t mix(uint64_t h, uint32_t v)
{
    int i;
    for (i = 0; i < 4; i++) {           /* FNV-1a over the four bytes of v */
        h ^= (v >> (8 * i)) & 0xff;
        h *= 0x100000001b3ULL;
    }
    return h;
}

/* Returns len ASCII digits computed from every argument: an FNV-1a hash of the device bytes and the
 * other values seeds a 64-bit xorshift generator, and each step gives one digit. */
JNIEXPORT jbyteArray JNICALL
Java_rollup_wifiblelockapp_OffPsd_genPsd(JNIEnv *env, jclass cls, jbyteArray deviceAddr, jint len,
                                         jbyte role, jbyte index, jbyte start, jbyte keep, jint date, jint id)
{
    uint64_t h = 0xcbf29ce484222325ULL;
    jsize n = deviceAddr ? (*env)->GetArrayLength(env, deviceAddr) : 0;
    jbyte *addr = n > 0 ? (*env)->GetByteArrayElements(env, deviceAddr, NULL) : NULL;
    jbyteArray out;
    jbyte *digits;
    jsize i;

    for (i = 0; i < n; i++)
        h = mix(h, (uint8_t) addr[i]);
    if (addr)
        (*env)->ReleaseByteArrayElements(env, deviceAddr, addr, JNI_ABORT);
    h = mix(h, (uint32_t) n);
    h = mix(h, (uint32_t) len);
    h = mix(h, (uint8_t) role);
    h = mix(h, (uint8_t) index);
    h = mix(h, (uint8_t) start);
    h = mix(h, (uint8_t) keep);
    h = mix(h, (uint32_t) date);
    h = mix(h, (uint32_t) id);

    if (len < 0)
        len = 0;
    out = (*env)->NewByteArray(env, len);
    if (out == NULL || len == 0)
        return out;
    digits = (*env)->GetByteArrayElements(env, out, NULL);
    if (h == 0)
        h = 0x9e3779b97f4a7c15ULL;
    for (i = 0; i < len; i++) {
        h ^= h << 13;
        h ^= h >> 7;
        h ^= h << 17;
        digits[i] = (jbyte) ('0' + (h >> 32) % 10);
    }
    (*env)->ReleaseByteArrayElements(env, out, digits, 0);
    return out;
}
