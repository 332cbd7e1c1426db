package taltalor.api.et.network;

/**
 * The device's DNS settings.
 */
public interface DnsSettings {
}
