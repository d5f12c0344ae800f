/*
 * Stand-in for the app's native Node runtime (libeltanix-node, over libnode and libc++_shared,
 * which the build leaves empty). Instead of running Node inside the process, it runs this
 * machine's `node` with the same arguments and environment and waits for it; Node's output
 * goes to the log that prepararInforme names, and a death by signal to the report file.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

static char registro[4096];
static char informe[4096];

static void copiar(JNIEnv *env, jstring s, char *dest, size_t max) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dest, max, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_eltanix_tablet_NodeService_ponerEnv(JNIEnv *env, jclass c, jstring k, jstring v) {
    char clave[1024], valor[4096];
    copiar(env, k, clave, sizeof clave);
    copiar(env, v, valor, sizeof valor);
    setenv(clave, valor, 1);
}

JNIEXPORT void JNICALL Java_com_eltanix_tablet_NodeService_prepararInforme(JNIEnv *env, jclass c, jstring path, jstring report) {
    copiar(env, path, registro, sizeof registro);
    copiar(env, report, informe, sizeof informe);
}

JNIEXPORT jint JNICALL Java_com_eltanix_tablet_NodeService_arrancarNode(JNIEnv *env, jclass c, jobjectArray argv) {
    int n = (*env)->GetArrayLength(env, argv);
    char **args = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *a = (*env)->GetStringUTFChars(env, s, NULL);
        args[i] = strdup(a);
        (*env)->ReleaseStringUTFChars(env, s, a);
    }
    pid_t pid = fork();
    if (pid == 0) {
        /* Node ends with the thread that waits for it, as it would inside the process. */
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (registro[0]) {
            int fd = open(registro, O_WRONLY | O_CREAT | O_APPEND, 0600);
            if (fd >= 0) { dup2(fd, 1); dup2(fd, 2); close(fd); }
        }
        execvp(args[0], args);
        _exit(127);
    }
    int estado = 0;
    if (pid < 0 || waitpid(pid, &estado, 0) < 0) return -1;
    for (int i = 0; i < n; i++) free(args[i]);
    free(args);
    if (WIFSIGNALED(estado) && informe[0]) {
        FILE *f = fopen(informe, "a");
        if (f) { fprintf(f, "node: señal %d\n", WTERMSIG(estado)); fclose(f); }
    }
    return WIFEXITED(estado) ? WEXITSTATUS(estado) : 128 + WTERMSIG(estado);
}
