/*
 * Every 15 seconds, while the service reports an authenticated session, sends an SSH ignore packet
 * over its connection. An I/O failure is logged and the loop goes on; an interrupt during the
 * sleep ends the thread.
 */
package unnamed;

import java.io.IOException;

import renz.javacodez.vpn.service.SSHTunnelService;

public class KeepAliveThread extends Thread {

    private static final long INTERVAL_MS = 15000;

    private final SSHTunnelService service;

    public KeepAliveThread(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
                if (service.authenticated) {
                    service.sshConnection.sendIgnorePacket();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                service.log(e.getMessage());
            }
        }
    }
}
