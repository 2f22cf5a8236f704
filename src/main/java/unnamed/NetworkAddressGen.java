package unnamed;

// The private IPv4 network 10.0.n.0/24 of the VPN interface.
public class NetworkAddressGen {

    public final String address;
    private final int n;

    public NetworkAddressGen(int n) {
        this.n = n;
        this.address = "10.0." + n + ".1";
    }

    public int getPrefixLength() {
        return 24;
    }

    public String getSubnet() {
        return "10.0." + n + ".0/24";
    }
}
