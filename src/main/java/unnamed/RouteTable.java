/*
 * Holds IPv4 routes marked included or excluded and turns them into the included address space
 * minus the excluded ranges, given as included prefixes. Ranges are inclusive start and end pairs
 * of unsigned 32-bit values held in longs, so end + 1 cannot overflow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RouteTable {

    public List<Route> routes = new ArrayList<>();

    public List<Route> getRoutes(boolean included) {
        List<Route> result = new ArrayList<>();
        for (Route route : routes) {
            if (route.included == included) {
                result.add(route);
            }
        }
        return result;
    }

    // The included networks with every excluded network cut out, as the fewest prefixes.
    public List<Route> getAllRoutes() {
        List<long[]> ranges = new ArrayList<>();
        for (Route route : getRoutes(true)) {
            ranges.add(new long[]{route.start, route.end()});
        }
        for (Route excluded : getRoutes(false)) {
            List<long[]> rest = new ArrayList<>();
            for (long[] range : ranges) {
                if (excluded.start > range[0]) {
                    rest.add(new long[]{range[0], Math.min(range[1], excluded.start - 1)});
                }
                if (excluded.end() < range[1]) {
                    rest.add(new long[]{Math.max(range[0], excluded.end() + 1), range[1]});
                }
            }
            ranges = rest;
        }
        // Sorting by start lets one pass merge ranges that overlap or touch, meaning they start at
        // most one past the previous end.
        ranges.sort((a, b) -> Long.compare(a[0], b[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] range : ranges) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && range[0] <= last[1] + 1) {
                // last is the array already held in merged, so widening it in place updates the
                // list.
                last[1] = Math.max(last[1], range[1]);
            } else {
                merged.add(range);
            }
        }
        List<Route> result = new ArrayList<>();
        for (long[] range : merged) {
            for (long start = range[0]; start <= range[1]; ) {
                int prefixLength = 32;
                // The prefixLength > 0 bound stops at /0, the whole space, since CidrAddress
                // accepts no negative length.
                while (prefixLength > 0 && start % CidrAddress.size(prefixLength - 1) == 0
                        && start + CidrAddress.size(prefixLength - 1) - 1 <= range[1]) {
                    prefixLength--;
                }
                // start is already aligned, so the mask CidrAddress applies leaves it unchanged.
                result.add(new Route(new CidrAddress(CidrAddress.format(start), prefixLength), true));
                start += CidrAddress.size(prefixLength);
            }
        }
        return result;
    }

    public static class Route {

        public final long start;
        public final int prefixLength;
        public final boolean included;

        public Route(CidrAddress cidr, boolean included) {
            this.start = cidr.address;
            this.prefixLength = cidr.prefixLength;
            this.included = included;
        }

        long end() {
            return start + CidrAddress.size(prefixLength) - 1;
        }

        public String getAddressString() {
            return CidrAddress.format(start);
        }

        // whether the other network lies inside this one
        public boolean covers(Route other) {
            // Both ends are inclusive, so a network covers itself.
            return other.start >= start && other.end() <= end();
        }
    }
}
