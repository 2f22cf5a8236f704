package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

// Takes what a tunnel thread reports (errors, its end) into the service's log.
public class ConnectionListener {

    private final SSHTunnelService service;

    public ConnectionListener(SSHTunnelService service) {
        this.service = service;
    }

    /**
     * Runs on the caller's thread.
     */
    public void onEvent(String message) {
        service.log(message);
    }
}
