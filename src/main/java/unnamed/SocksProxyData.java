/*
 * Implements the trilead ProxyData hook. openConnection opens a TCP socket to the proxy, runs the
 * SOCKS5 greeting and a CONNECT for the SSH host and port, and returns the socket placed just
 * after the reply, ready for the SSH handshake. Unless the proxy is marked local, the socket is
 * protected through the static SshRegistry.protector, which has to be set beforehand. On any I/O
 * failure the socket is closed and the exception is rethrown.
 */
package unnamed;

import com.trilead.ssh2.ProxyData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import renz.javacodez.vpn.service.SSHTunnelService;

// Reaches the SSH server through a SOCKS5 proxy (no authentication, CONNECT by host name).
public class SocksProxyData implements ProxyData {

    private final String proxyHost;
    private final int proxyPort;
    private final boolean local;

    public SocksProxyData(SSHTunnelService service, String proxyHost, int proxyPort, boolean local) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.local = local;
    }

    @Override
    public Socket openConnection(String host, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        if (!local) {
            // a remote proxy must be reached outside the VPN
            SshRegistry.protector.protect(socket);
        }
        try {
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // The greeting is version 5, one method offered, method 0 (no authentication); the
            // proxy must reply with version 5 and method 0.
            out.write(new byte[]{5, 1, 0});
            if (in.readByte() != 5 || in.readByte() != 0) {
                throw new IOException("SOCKS proxy refused the method");
            }

            // The request is version 5, command 1 (CONNECT), reserved byte 0, address type 3
            // (domain name), a length byte, the ASCII name, then the port big-endian. For example,
            // host "a.b" on port 22 gives 5,1,0,3,3,'a','.','b',0,22.
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            byte[] request = new byte[7 + name.length];
            request[0] = 5;
            request[1] = 1;
            request[3] = 3;
            request[4] = (byte) name.length;
            System.arraycopy(name, 0, request, 5, name.length);
            request[5 + name.length] = (byte) (port >> 8);
            request[6 + name.length] = (byte) port;
            out.write(request);

            byte[] reply = new byte[4];
            in.readFully(reply);
            // reply[1] is the SOCKS reply code: 0 means success, and any other value goes into the
            // message.
            if (reply[1] != 0) {
                throw new IOException("SOCKS proxy refused CONNECT to " + host + ":" + port + " (" + reply[1] + ")");
            }
            // the bound address that follows (IPv4, name or IPv6) and its port
            int addressLength = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte();
            // These bytes must be read to the end, or they would reach the SSH client as its first
            // input. An IPv4 reply, for example, is followed by 4 + 2 = 6 more bytes.
            in.readFully(new byte[addressLength + 2]);
            return socket;
        } catch (IOException e) {
            // On failure the socket is closed here, and the caller only sees the exception.
            socket.close();
            throw e;
        }
    }
}
