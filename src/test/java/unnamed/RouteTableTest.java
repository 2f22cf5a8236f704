/*
 * Tests how RouteTable expands its routes and how a route tests containment. Each test adds CIDR
 * routes straight into the table's routes list and reads the result back from getAllRoutes. The
 * tests then check the prefix count, which sample host addresses the result covers, and that
 * adjacent networks merge. Route.covers is also checked directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RouteTableTest {

    /**
     * The flag true marks an included route; the first test passes false for the address it cuts
     * out.
     */
    private static RouteTable.Route route(String address, int prefixLength) {
        return new RouteTable.Route(new CidrAddress(address, prefixLength), true);
    }

    private static boolean anyCovers(List<RouteTable.Route> routes, String address) {
        for (RouteTable.Route r : routes) {
            // Wrapping the address as a /32 makes covers ask whether a route contains that single
            // host.
            if (r.covers(route(address, 32))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anExcludedAddressIsCutOutOfTheIncludedNetwork() {
        RouteTable table = new RouteTable();
        table.routes.add(route("0.0.0.0", 0));
        table.routes.add(new RouteTable.Route(new CidrAddress("203.0.113.7", 32), false));

        List<RouteTable.Route> routes = table.getAllRoutes();

        assertEquals(32, routes.size());
        assertFalse(anyCovers(routes, "203.0.113.7"));
        // These probe both neighbours of the removed host and both ends of the address space.
        for (String address : new String[]{"0.0.0.0", "203.0.113.6", "203.0.113.8", "255.255.255.255"}) {
            assertTrue(address, anyCovers(routes, address));
        }
    }

    @Test
    public void touchingIncludedNetworksBecomeOnePrefix() {
        RouteTable table = new RouteTable();
        table.routes.add(route("10.128.0.0", 9));
        table.routes.add(route("10.0.0.0", 9));

        List<RouteTable.Route> routes = table.getAllRoutes();

        assertEquals(1, routes.size());
        assertEquals("10.0.0.0", routes.get(0).getAddressString());
        assertEquals(8, routes.get(0).prefixLength);
    }

    @Test
    public void coversTellsWhetherANetworkLiesInside() {
        RouteTable.Route block = route("224.0.0.0", 3);
        assertTrue(block.covers(route("239.1.0.0", 16)));
        assertTrue(block.covers(route("224.0.0.0", 3)));
        assertFalse(block.covers(route("192.168.0.0", 16)));
        assertFalse(block.covers(route("0.0.0.0", 0)));
    }
}
