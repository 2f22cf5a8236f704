// Stand-in for the native tun2socks engine of a phone build: run() takes the VPN interface's descriptor
// and the tunnel's settings and holds the call until its thread is interrupted. It moves no packets.
package tun2socks;

public final class Tun2Socks {

    private Tun2Socks() {
    }

    public static void run(int vpnFd, int mtu, String network, String netmask, String socksServer,
                           String udpgwServer, String dnsgwServer, boolean transparentDns) {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException stopped) {
            // told to stop
        }
    }
}
