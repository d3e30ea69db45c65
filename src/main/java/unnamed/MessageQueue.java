/*
 * Holds a Vector of pending messages guarded by the lock array, which serves only as a monitor.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue
{
    MessageOwner owner;
    volatile boolean paused;
    public static boolean debugMode;
    Vector queue;
    final int capacity;
    GameHost app;
    int lock[];
    
    // 消息队列
    public MessageQueue(GameHost app)
    {
        paused = false;
        lock = new int[0];
        capacity = 20;
        queue = new Vector(capacity);
        this.app = app;
    }

    public final void clear()
    {
        synchronized(lock)
        {
            queue.removeAllElements();
            // Wakes any thread waiting on lock; owner's flag is set after the lock is released.
            lock.notifyAll();
        }
        owner.cleared = true;
    }

    // drops the waiting requests and aborts the one in progress
    public final void cancelAll()
    {
        clear();
        owner.close();
    }
}
