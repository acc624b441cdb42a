/*
 * Stores a waiting thread on a WaiterNode through the shared HELPER instance.
 */
package app.dns.reconnect;

public final class FutureSupport {
    public static final FutureSupport HELPER = new FutureSupport();

    public void putThread(WaiterNode node, Thread thread) {
        node.waiter = thread;
    }
}
