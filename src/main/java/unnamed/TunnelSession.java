/*
 * Keeps the VPN interface descriptor and the tun2socks settings given at construction. On run it
 * passes the raw descriptor number with them to Tun2Socks.run, which blocks this thread. When that
 * call returns, the end is reported through the public listener, which has to be assigned before
 * start.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import renz.javacodez.vpn.service.SSHTunnelService;
import tun2socks.Tun2Socks;

// Runs the tun2socks engine on the VPN interface until the thread is interrupted.
public class TunnelSession extends Thread {

    public TunnelEventListener listener;

    private final ParcelFileDescriptor fd;
    private final int mtu;
    private final String network;
    private final String netmask;
    private final String socksServer;
    private final String udpgwServer;
    private final String dnsgwServer;
    private final boolean transparentDns;

    public TunnelSession(SSHTunnelService service, ParcelFileDescriptor fd, int mtu, String network, String netmask,
                         String socksServer, String udpgwServer, String dnsgwServer, boolean transparentDns) {
        this.fd = fd;
        this.mtu = mtu;
        this.network = network;
        this.netmask = netmask;
        this.socksServer = socksServer;
        this.udpgwServer = udpgwServer;
        this.dnsgwServer = dnsgwServer;
        this.transparentDns = transparentDns;
    }

    @Override
    public void run() {
        // getFd returns the number without giving up ownership, so the ParcelFileDescriptor must
        // stay open while the engine runs.
        Tun2Socks.run(fd.getFd(), mtu, network, netmask, socksServer, udpgwServer, dnsgwServer, transparentDns);
        listener.onEvent("Tunnel session ended");
    }
}
