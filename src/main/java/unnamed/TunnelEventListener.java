/*
 * Adds nothing to ConnectionListener; events still go to the service log.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class TunnelEventListener extends ConnectionListener {

    public TunnelEventListener(SSHTunnelService service) {
        super(service);
    }
}
