// Stand-in for hev-socks5-tunnel's JNI library (class com.renlara.app.HevTunnel): checks the YAML
// config and the TUN fd, and keeps a running flag; it forwards no traffic.
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static int running;

// Trims spaces, line ends and one pair of surrounding quotes in place.
static char *trim(char *s)
{
    char *end;
    while (isspace((unsigned char)*s))
        s++;
    end = s + strlen(s);
    while (end > s && isspace((unsigned char)end[-1]))
        *--end = '\0';
    if (end - s >= 2 && (*s == '"' || *s == '\'') && end[-1] == *s) {
        end[-1] = '\0';
        s++;
    }
    return s;
}

// Reads socks5.port and socks5.address; returns 0 when both are valid.
static int read_config(const char *path, long *port, char *address, size_t address_size)
{
    FILE *f = fopen(path, "r");
    char line[512];
    int in_socks5 = 0;

    if (!f)
        return -1;
    *port = 0;
    address[0] = '\0';
    while (fgets(line, sizeof(line), f)) {
        char *colon, *key, *value, *hash = strchr(line, '#');
        if (hash)
            *hash = '\0';
        colon = strchr(line, ':');
        if (!colon)
            continue;
        if (!isspace((unsigned char)line[0])) {
            // A top-level key starts a new section.
            *colon = '\0';
            in_socks5 = strcmp(trim(line), "socks5") == 0;
            continue;
        }
        if (!in_socks5)
            continue;
        *colon = '\0';
        key = trim(line);
        value = trim(colon + 1);
        if (strcmp(key, "port") == 0) {
            char *endp;
            *port = strtol(value, &endp, 10);
            if (*value == '\0' || *endp != '\0')
                *port = 0;
        } else if (strcmp(key, "address") == 0) {
            snprintf(address, address_size, "%s", value);
        }
    }
    fclose(f);
    return (*port >= 1 && *port <= 65535 && address[0] != '\0') ? 0 : -1;
}

JNIEXPORT jboolean JNICALL
Java_com_renlara_app_HevTunnel_TProxyStartService(JNIEnv *env, jclass clazz, jstring conf_path, jint fd)
{
    const char *path;
    char address[256];
    long port;
    int ok;

    (void)clazz;
    if (running || conf_path == NULL)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, conf_path, NULL);
    if (path == NULL)
        return JNI_FALSE;
    ok = read_config(path, &port, address, sizeof(address)) == 0 && fcntl(fd, F_GETFD) != -1;
    (*env)->ReleaseStringUTFChars(env, conf_path, path);
    if (!ok)
        return JNI_FALSE;
    running = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_renlara_app_HevTunnel_TProxyStopService(JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
    running = 0;
}

JNIEXPORT jboolean JNICALL
Java_com_renlara_app_HevTunnel_TProxyIsRunning(JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
    return running ? JNI_TRUE : JNI_FALSE;
}
