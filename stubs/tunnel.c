/* Stand-in for the native tunnel library (libtunnel.so), which can't be had here: it checks its
 * arguments and opens a UDP socket as the tunnel's socket; no packet is moved. */
#include <jni.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <unistd.h>

static int wg_fd = -1;

int startTunnelImpl(int tunFd, const char *configJson) {
    if (tunFd < 0 || configJson == NULL || configJson[0] == '\0') return -1;
    if (wg_fd >= 0) close(wg_fd);
    wg_fd = socket(AF_INET, SOCK_DGRAM, 0);
    return wg_fd < 0 ? -1 : 0;
}

int getWireGuardFd(void) { return wg_fd; }

JNIEXPORT jint JNICALL Java_com_landavio_vpn_vpn_WireGuardBridge_startTunnel(JNIEnv *env, jobject self, jint tunFd, jstring configJson) {
    const char *config = configJson ? (*env)->GetStringUTFChars(env, configJson, NULL) : NULL;
    int result = startTunnelImpl(tunFd, config);
    if (config) (*env)->ReleaseStringUTFChars(env, configJson, config);
    return result;
}
