package unnamed;

// An IPv4 network: its first address (as an unsigned 32-bit number) and its prefix length.
public class CidrAddress {

    public final long address;
    public final int prefixLength;

    public CidrAddress(String ipv4, int prefixLength) {
        // The -1 limit keeps trailing empty parts, so "10.0.0." splits into 4 parts and then fails
        // in parseInt.
        String[] parts = ipv4.split("\\.", -1);
        if (parts.length != 4 || prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Not an IPv4 network: " + ipv4 + "/" + prefixLength);
        }
        long value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ipv4);
            }
            value = value << 8 | octet;
        }
        this.address = value & ~(size(prefixLength) - 1);
        this.prefixLength = prefixLength;
    }

    // how many addresses a network of this prefix length holds
    static long size(int prefixLength) {
        // Prefix 0 gives 2^32, which needs a long.
        return 1L << (32 - prefixLength);
    }

    static String format(long address) {
        return (address >> 24) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
    }
}
