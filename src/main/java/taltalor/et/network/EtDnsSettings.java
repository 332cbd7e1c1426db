/*
 * DnsSettings of this backend; it declares no members.
 */
package taltalor.et.network;

import taltalor.api.et.network.DnsSettings;

public class EtDnsSettings implements DnsSettings {
}
