/*
 * Empty abstract base class that declares no fields or methods.
 */
package app.dns.reconnect;

public abstract class BaseHolder {}
