/*
 * The two ports; toLowercaseString gives "a" or "b" for CLI commands.
 */
package taltalor.api.et;

/**
 * The tester's two Ethernet ports.
 */
public enum Port {
    A,
    B;

    public String toLowercaseString() {
        return name().toLowerCase();
    }
}
