/*
 * Provides a single shared FieldVerifier instance, DEFAULT, which has no state.
 */
package app.dns.reconnect;

public final class FieldVerifier {
    public static final FieldVerifier DEFAULT = new FieldVerifier();
}
