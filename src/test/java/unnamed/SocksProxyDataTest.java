/*
 * Runs SocksProxyData.openConnection against a fake SOCKS5 peer on loopback. A granted CONNECT
 * must carry client bytes to a real target socket. A refused CONNECT must throw IOException and
 * pass the proxy socket to SshRegistry.protector. ConnectTask on a Robolectric SSHTunnelService
 * must keep retrying refused connects until stopTunnel ends its thread. The peer thread records
 * each requested host:port in requests, which the test thread reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;

@RunWith(RobolectricTestRunner.class)
public class SocksProxyDataTest {

    /**
     * A copy-on-write list, because the peer thread writes while the test thread reads. JUnit 4
     * makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    // A SOCKS5 peer on loopback that records each CONNECT and answers it with the given reply code;
    // a granted one is joined to its target, from the client to the target.
    private ServerSocket socksPeer(byte reply) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    // Version, method count and one method, so the client must offer exactly one
                    // method.
                    in.readFully(new byte[3]);
                    // Version 5 and method 0, no authentication.
                    client.getOutputStream().write(new byte[]{5, 0});
                    in.readFully(new byte[4]);
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    int port = in.readUnsignedShort();
                    requests.add(new String(name) + ":" + port);
                    client.getOutputStream().write(new byte[]{5, reply, 0, 1, 127, 0, 0, 1, 0, 0});
                    if (reply == 0) {
                        try (Socket target = new Socket(new String(name), port)) {
                            // This blocks until the client shuts its output, and it copies only
                            // from client to target.
                            in.transferTo(target.getOutputStream());
                        }
                    }
                    client.close();
                } catch (IOException e) {
                    // The thread also ends here once the server is closed and accept fails; as a
                    // daemon thread it never holds the JVM open.
                    return;
                }
            }
        });
        peer.setDaemon(true);
        peer.start();
        return server;
    }

    @Test
    public void aGrantedConnectCarriesBytesToTheTarget() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             ServerSocket proxy = socksPeer((byte) 0);
             Socket socket = new SocksProxyData(null, "127.0.0.1", proxy.getLocalPort(), true)
                     .openConnection("127.0.0.1", target.getLocalPort(), 5000)) {
            socket.getOutputStream().write("SSH-2.0-test\r\n".getBytes());
            // Without this end-of-stream, neither transferTo in the peer nor readAllBytes below
            // would return.
            socket.shutdownOutput();
            try (Socket accepted = target.accept(); InputStream in = accepted.getInputStream()) {
                assertEquals("SSH-2.0-test\r\n", new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void aRefusedConnectThrowsAndARemoteProxySocketIsProtected() throws Exception {
        List<Socket> protectedSockets = new CopyOnWriteArrayList<>();
        // The protector is a static field, so it stays set after this test; the retry test sets
        // its own.
        SshRegistry.protector = protectedSockets::add;
        try (ServerSocket proxy = socksPeer((byte) 5)) {
            SocksProxyData proxyData = new SocksProxyData(null, "127.0.0.1", proxy.getLocalPort(), false);
            assertThrows(IOException.class, () -> proxyData.openConnection("ssh.example.org", 22, 5000));
        }
        // The peer received the hostname unresolved.
        assertEquals(List.of("ssh.example.org:22"), requests);
        assertEquals(1, protectedSockets.size());
    }

    @Test
    public void aFailedConnectIsRetriedUntilTheTunnelIsStopped() throws Exception {
        SSHTunnelService service = Robolectric.setupService(SSHTunnelService.class);
        service.config = new VpnConfig(service);
        // Every socket is accepted for protection, so only the refused CONNECT makes each attempt
        // fail.
        SshRegistry.protector = socket -> true;
        try (ServerSocket proxy = socksPeer((byte) 5)) {
            service.config.settings.edit()
                    .putString("tunnel_type", "1").putString("connection_type", "2")
                    .putString("proxy_host", "127.0.0.1").putString("proxy_port", String.valueOf(proxy.getLocalPort()))
                    .putString("host", "ssh.example.org").putString("port", "22")
                    .commit();
            service.connectThread = new Thread(new ConnectTask(service));
            service.connectThread.start();
            // This waits at most 500 × 10 ms = 5 s for two CONNECTs, that is, one retry.
            for (int i = 0; i < 500 && requests.size() < 2; i++) {
                Thread.sleep(10);
            }
            service.stopTunnel();
            service.connectThread.join(10000);
        }
        assertFalse(service.connectThread.isAlive());
        assertTrue(requests.size() >= 2);
        // Port 22 comes from the "port" setting.
        assertTrue(requests.get(0), requests.get(0).endsWith(":22"));
    }
}
