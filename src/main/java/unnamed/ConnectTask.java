/*
 * Runs the service's connectTunnel and, if that throws any exception, hands over to the service's
 * reconnect loop on the same thread.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class ConnectTask implements Runnable {

    private final SSHTunnelService service;

    public ConnectTask(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.connectTunnel();
        } catch (Exception e) {
            service.reconnectLoop();
        }
    }
}
