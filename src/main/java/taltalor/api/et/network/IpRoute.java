package taltalor.api.et.network;

/**
 * One entry of the device's routing table.
 */
public interface IpRoute {
}
