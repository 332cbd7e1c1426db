/*
 * Single flag, read from the device, telling whether USB routing is on.
 */
package taltalor.api.et.network;

/**
 * Whether the device routes traffic through its USB link to Android.
 */
public interface UsbRoutingSettings {

    boolean isEnabled();
}
