/*
 * Runs DnsProxyThread on loopback against a one-shot fake server that replies "answer to " plus
 * the query text. An address with no server is listed first, so the relay has to move on. A client
 * socket sends "query" to the proxy's listen port, resending after timeouts in case the proxy has
 * not bound yet, and the test checks the relayed answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;

@RunWith(RobolectricTestRunner.class)
public class DnsProxyThreadTest {

    @Test
    public void aQueryIsAnsweredByTheFirstServerThatAnswers() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port, and both sockets close when the test ends.
        try (DatagramSocket server = new DatagramSocket(0, loopback); DatagramSocket asker = new DatagramSocket(0, loopback)) {
            Thread answering = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    server.receive(query);
                    byte[] answer = ("answer to " + new String(query.getData(), 0, query.getLength())).getBytes();
                    server.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            answering.start();

            // The proxy needs its listen port as a number before it starts, so one is found by
            // binding port 0 and closing that socket again.
            int listenPort;
            try (DatagramSocket free = new DatagramSocket(0, loopback)) {
                listenPort = free.getLocalPort();
            }
            // VpnService.protect(DatagramSocket) needs a device; the relay's call is all that is stood in for
            SSHTunnelService service = new SSHTunnelService() {
                @Override
                public boolean protect(DatagramSocket socket) {
                    return true;
                }
            };
            // nothing listens on 127.0.0.2 at that port: the relay moves on to the next server
            DnsProxyThread dns = new DnsProxyThread(service, new String[]{"127.0.0.2", "127.0.0.1"},
                    server.getLocalPort(), "127.0.0.1", listenPort);
            // The listener is set before start because the proxy reports failures through it
            // directly; the first server's timeout or error is logged here.
            dns.listener = new ConnectionListener(service);
            dns.start();

            byte[] query = "query".getBytes();
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            // Five seconds per try covers the 3 s wait on the silent first server plus the relay
            // to the second.
            asker.setSoTimeout(5000);
            // There are up to three sends, since a datagram sent before the proxy binds is lost;
            // the third timeout fails the test.
            for (int tries = 0; ; tries++) {
                asker.send(new DatagramPacket(query, query.length, loopback, listenPort));
                try {
                    asker.receive(answer);
                    break;
                } catch (SocketTimeoutException e) {
                    if (tries == 2) {
                        throw e;
                    }
                }
            }
            // The interrupt takes effect within the proxy's 500 ms receive timeout, and join waits
            // up to 5 s for the thread to end.
            dns.interrupt();
            dns.join(5000);
            assertEquals("answer to query", new String(answer.getData(), 0, answer.getLength()));
        }
    }
}
