/*
 * Binds a UDP socket to the given listen address and port, passes each received datagram to the
 * upstream servers in array order, and sends the first answer back to the sender. Upstream sockets
 * go through the service's protect, so their traffic stays outside the VPN. Failures are reported
 * through the public listener field, which run and relay call directly, so it must be set before
 * the thread starts.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import renz.javacodez.vpn.service.SSHTunnelService;

// Relays DNS queries over UDP from the listen address to the first server that answers.
public class DnsProxyThread extends Thread {

    /**
     * Both query and answer buffers are 4096 bytes; receive cuts a longer datagram to this size.
     */
    private static final int PACKET_SIZE = 4096;
    /**
     * Each upstream server gets this long to answer before the next is tried, so one query can
     * wait up to 3 s times the number of servers.
     */
    private static final int SERVER_TIMEOUT_MS = 3000;

    public ConnectionListener listener;

    private final SSHTunnelService service;
    private final String[] servers;
    private final int serverPort;
    private final String listenAddress;
    private final int listenPort;

    public DnsProxyThread(SSHTunnelService service, String[] servers, int serverPort, String listenAddress, int listenPort) {
        this.service = service;
        this.servers = servers;
        this.serverPort = serverPort;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(listenAddress, listenPort))) {
            // wake up now and then to see whether the thread was interrupted
            socket.setSoTimeout(500);
            while (!isInterrupted()) {
                // A new packet each loop keeps the full 4096-byte length, which an earlier receive
                // would otherwise have shrunk to the previous datagram's size.
                DatagramPacket query = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
                try {
                    socket.receive(query);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Only the received bytes are copied, so the upstream query is not padded out to
                // 4096 bytes.
                byte[] answer = relay(Arrays.copyOf(query.getData(), query.getLength()));
                // Null means no server answered; the query is dropped and the client has to ask
                // again.
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // Any IOException, including failure to bind the listen port, ends the thread after
            // one report.
            listener.onEvent("DNS proxy stopped: " + e.getMessage());
        }
    }

    private byte[] relay(byte[] query) {
        for (String server : servers) {
            try (DatagramSocket upstream = new DatagramSocket()) {
                service.protect(upstream);
                upstream.setSoTimeout(SERVER_TIMEOUT_MS);
                upstream.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), serverPort));
                DatagramPacket answer = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
                upstream.receive(answer);
                return Arrays.copyOf(answer.getData(), answer.getLength());
            } catch (IOException e) {
                listener.onEvent("DNS server " + server + " did not answer: " + e.getMessage());
            }
        }
        return null;
    }
}
