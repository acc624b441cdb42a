/*
 * An empty final class whose instances carry nothing beyond their type.
 */
package app.dns.reconnect;

public final class StatusPayload {}
