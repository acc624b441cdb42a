/*
 * Holds a single shared AtomicBoolean flag that starts false.
 */
package app.dns.reconnect;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InitFlags {
  public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
