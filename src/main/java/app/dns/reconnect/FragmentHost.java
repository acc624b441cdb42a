/*
 * Empty FragmentActivity subclass that adds no behavior of its own.
 */
package app.dns.reconnect;

public final class FragmentHost extends androidx.fragment.app.FragmentActivity {}
