/*
 * Stand-in for the native tunnel engine (stunnel and tun2socks) that JniBridge loads: not the
 * engine's code. It carries no traffic. It keeps the state that the Kotlin side sets and reads:
 * the switches, the configs, whether stunnel and tun run (their start/wait calls block until the
 * matching close, and when stunnel was started), and reports the status as JSON. Every call after
 * logInit appends a line naming itself to the log file.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI_FN(name) Java_com_aliyun_security_sase_service_jni_JniBridge_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static FILE *logfile;
static int stunnel_running, tun_running, pa_on, ga_on, ia_on;
static long long stunnel_started; /* ms since the epoch at the last stunnelStart */
static char *stunnel_conf, *tun_conf, *token, *device, *ga_mode, *dns_domain, *dns_group,
    *dns_server, *tunnel_server, *ga_policy, *server_pops;

static void log_call(const char *call) {
    if (logfile) {
        fprintf(logfile, "%s\n", call);
        fflush(logfile);
    }
}

/* Keeps a copy of a Java string in *slot, replacing the old one. */
static jint keep(JNIEnv *env, jstring value, char **slot, const char *call) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = chars ? strdup(chars) : NULL;
    log_call(call);
    pthread_mutex_unlock(&lock);
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return 0;
}

/* Sets a flag and wakes the waiters. */
static jint set_flag(int *flag, int value, const char *call) {
    pthread_mutex_lock(&lock);
    *flag = value;
    log_call(call);
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Blocks until *flag is cleared. */
static jint wait_cleared(int *flag, const char *call) {
    pthread_mutex_lock(&lock);
    log_call(call);
    while (*flag) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(logInit)(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (logfile) fclose(logfile);
    logfile = fopen(p, "a");
    log_call("logInit");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return logfile ? 0 : -1;
}

JNIEXPORT jstring JNICALL JNI_FN(getVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "sasetunnel-stand-in 1.0.0");
}

JNIEXPORT jint JNICALL JNI_FN(stunnelStart)(JNIEnv *env, jobject self, jstring json) {
    struct timespec now;
    keep(env, json, &stunnel_conf, "stunnelStart");
    clock_gettime(CLOCK_REALTIME, &now);
    stunnel_started = now.tv_sec * 1000LL + now.tv_nsec / 1000000; /* published by set_flag's lock */
    return set_flag(&stunnel_running, 1, "stunnelRunning");
}

JNIEXPORT jint JNICALL JNI_FN(stunnelWait)(JNIEnv *env, jobject self) {
    return wait_cleared(&stunnel_running, "stunnelWait");
}

JNIEXPORT jint JNICALL JNI_FN(stunnelClose)(JNIEnv *env, jobject self) {
    return set_flag(&stunnel_running, 0, "stunnelClose");
}

JNIEXPORT jint JNICALL JNI_FN(tunStart)(JNIEnv *env, jobject self, jint fd, jstring json) {
    keep(env, json, &tun_conf, "tunStart");
    set_flag(&tun_running, 1, "tunRunning");
    return wait_cleared(&tun_running, "tunWait");
}

JNIEXPORT jint JNICALL JNI_FN(tunUpdate)(JNIEnv *env, jobject self, jstring json) {
    return keep(env, json, &tun_conf, "tunUpdate");
}

JNIEXPORT jint JNICALL JNI_FN(tunClose)(JNIEnv *env, jobject self) {
    return set_flag(&tun_running, 0, "tunClose");
}

JNIEXPORT jstring JNICALL JNI_FN(getStatus)(JNIEnv *env, jobject self) {
    char status[256];
    pthread_mutex_lock(&lock);
    snprintf(status, sizeof status,
             "{\"paEnable\":%s,\"gaEnable\":%s,\"startTime\":%lld,\"paSentBytes\":0,\"paRcvdBytes\":0,"
             "\"gaSentBytes\":0,\"gaRcvdBytes\":0}",
             stunnel_running && pa_on ? "true" : "false", stunnel_running && ga_on ? "true" : "false",
             stunnel_running ? stunnel_started : 0LL);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, status);
}

JNIEXPORT jint JNICALL JNI_FN(enablePa)(JNIEnv *env, jobject self, jboolean on) {
    return set_flag(&pa_on, on, "enablePa");
}

JNIEXPORT jint JNICALL JNI_FN(enableGa)(JNIEnv *env, jobject self, jboolean on) {
    return set_flag(&ga_on, on, "enableGa");
}

JNIEXPORT jint JNICALL JNI_FN(enableIa)(JNIEnv *env, jobject self, jboolean on) {
    return set_flag(&ia_on, on, "enableIa");
}

JNIEXPORT jint JNICALL JNI_FN(setToken)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &token, "setToken");
}

JNIEXPORT jint JNICALL JNI_FN(setDevice)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &device, "setDevice");
}

JNIEXPORT jint JNICALL JNI_FN(setGaMode)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &ga_mode, "setGaMode");
}

JNIEXPORT jint JNICALL JNI_FN(setDnsDomain)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &dns_domain, "setDnsDomain");
}

JNIEXPORT jint JNICALL JNI_FN(setDnsGroup)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &dns_group, "setDnsGroup");
}

JNIEXPORT jint JNICALL JNI_FN(setDnsServer)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &dns_server, "setDnsServer");
}

JNIEXPORT jint JNICALL JNI_FN(setTunnelServer)(JNIEnv *env, jobject self, jstring address, jstring zone) {
    return keep(env, address, &tunnel_server, "setTunnelServer");
}

JNIEXPORT jint JNICALL JNI_FN(setGaPolicy)(JNIEnv *env, jobject self, jstring v) {
    return keep(env, v, &ga_policy, "setGaPolicy");
}

JNIEXPORT jint JNICALL JNI_FN(SetServerPops)(JNIEnv *env, jobject self, jstring type, jstring json) {
    return keep(env, json, &server_pops, "SetServerPops");
}
