package app.dns.reconnect;

public final class WaiterNode {

    public static final WaiterNode SENTINEL = new WaiterNode(0);
    public volatile Thread waiter;
    public volatile WaiterNode next;

    // Records the current thread as the waiter.
    public WaiterNode() {
        FutureSupport.HELPER.putThread(this, Thread.currentThread());
    }

    // Creates a node without a waiting thread.
    public WaiterNode(int i) {}
}
