/*
 * Every 5 seconds checks the service's flags and calls reconnectLoop when the service is neither
 * authenticated nor already connecting. That call runs on this thread, so the next check waits
 * until it returns; an interrupt during the sleep ends the thread.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class ReconnectThread extends Thread {

    private static final long INTERVAL_MS = 5000;

    private final SSHTunnelService service;

    public ReconnectThread(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!service.authenticated && !service.connecting) {
                service.reconnectLoop();
            }
        }
    }
}
