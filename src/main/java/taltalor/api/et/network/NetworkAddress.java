/*
 * Immutable pair of address and mask; getIpMaskBitCount turns the mask into a prefix length so
 * callers can show the address as address/bits.
 */
package taltalor.api.et.network;

import java.net.InetAddress;

/**
 * An IP address with its network mask.
 */
public class NetworkAddress {

    private final InetAddress ipAddress;
    private final InetAddress ipMask;

    public NetworkAddress(InetAddress ipAddress, InetAddress ipMask) {
        this.ipAddress = ipAddress;
        this.ipMask = ipMask;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public InetAddress getIpMask() {
        return ipMask;
    }

    /**
     * @return the number of bits set in the mask, 24 for 255.255.255.0
     */
    public int getIpMaskBitCount() {
        int count = 0;
        for (byte b : ipMask.getAddress()) {
            count += Integer.bitCount(b & 0xFF);
        }
        return count;
    }
}
