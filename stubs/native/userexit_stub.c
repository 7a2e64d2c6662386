/*
 * Stands in for the capture host's native library, which binds the user exit's JNI methods
 * com.pelvofen.atg.userexit.callback.UserExitConfig.setProperty / setCheckpoint and
 * com.pelvofen.atg.userexit.callback.UECallback.getTokenValue / getEnvValue.
 * Load it the way the host binds them, as an agent: java -agentpath:<dir>/libuserexit-stub.so ...
 * (the JVM searches agent libraries for native methods). Properties and checkpoints are reported
 * on stderr, the last checkpoint is kept and reported again at exit; tokens are answered from the
 * process environment variable of the same name, environment values from <category>_<name>.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long checkpoints = 0;
static jlong lastSeqno = -1, lastRba = -1;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  fprintf(stderr, "userexit-stub: loaded\n");
  return 0;
}

JNIEXPORT void JNICALL Agent_OnUnload(JavaVM *vm) {
  fprintf(stderr, "userexit-stub: %ld checkpoint(s), last seqno=%lld rba=%lld\n",
          checkpoints, (long long) lastSeqno, (long long) lastRba);
}

/* Copies a Java string to a malloc'd C string; a null string gives NULL. */
static char *cstr(JNIEnv *env, jstring s) {
  if (s == NULL) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static jstring lookup(JNIEnv *env, const char *var, const char *what) {
  const char *v = var == NULL ? NULL : getenv(var);
  fprintf(stderr, "userexit-stub: %s %s=%s\n", what, var ? var : "(null)", v ? v : "(unset)");
  return v == NULL ? NULL : (*env)->NewStringUTF(env, v);
}

JNIEXPORT void JNICALL Java_com_pelvofen_atg_userexit_callback_UserExitConfig_setProperty(
    JNIEnv *env, jobject self, jstring key, jstring value) {
  char *k = cstr(env, key), *v = cstr(env, value);
  fprintf(stderr, "userexit-stub: setProperty %s=%s\n", k ? k : "(null)", v ? v : "(null)");
  free(k);
  free(v);
}

JNIEXPORT jint JNICALL Java_com_pelvofen_atg_userexit_callback_UserExitConfig_setCheckpoint(
    JNIEnv *env, jobject self, jlong seqno, jlong rba, jboolean applied) {
  pthread_mutex_lock(&lock);
  checkpoints++;
  lastSeqno = seqno;
  lastRba = rba;
  pthread_mutex_unlock(&lock);
  fprintf(stderr, "userexit-stub: setCheckpoint seqno=%lld rba=%lld applied=%s\n",
          (long long) seqno, (long long) rba, applied ? "true" : "false");
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_pelvofen_atg_userexit_callback_UECallback_getTokenValue(
    JNIEnv *env, jclass cls, jstring name) {
  char *n = cstr(env, name);
  jstring r = lookup(env, n, "getTokenValue");
  free(n);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_pelvofen_atg_userexit_callback_UECallback_getEnvValue(
    JNIEnv *env, jclass cls, jstring category, jstring name) {
  char *c = cstr(env, category), *n = cstr(env, name);
  char *var = NULL;
  if (c != NULL && n != NULL && (var = malloc(strlen(c) + strlen(n) + 2)) != NULL)
    sprintf(var, "%s_%s", c, n);
  jstring r = lookup(env, var, "getEnvValue");
  free(c);
  free(n);
  free(var);
  return r;
}
