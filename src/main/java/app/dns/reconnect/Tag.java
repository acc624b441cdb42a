/*
 * Empty marker interface with no methods.
 */
package app.dns.reconnect;

public interface Tag {}
