/*
 * Checks that MessageQueue hands items to its consumer in order on a background thread and drops
 * nulls. It also checks that after the queue idles its consumer thread ends, and that a later item
 * starts a new one.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so a timeout fails the
     * test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Test
    public void deliversInOrderOnItsOwnThreadAndRestartsAfterIdle() throws Exception {
        List<Integer> received = new Vector<>();
        List<Thread> threads = new Vector<>();
        MessageQueue.QueueConfig<Integer> config = new MessageQueue.QueueConfig<>();
        config.consumer = item -> {
            threads.add(Thread.currentThread());
            received.add(item);
        };
        MessageQueue<Integer> queue = new MessageQueue<>(config);
        // A short wait timeout lets the worker go idle quickly.
        queue.waitTimeout = 200;
        queue.enqueue(1);
        // This null never reaches the consumer, so the expected list is 1, 2, 3.
        queue.enqueue(null);
        queue.enqueue(2);
        queue.enqueue(3);
        await(() -> received.size() == 3);
        assertEquals(List.of(1, 2, 3), received);
        assertNotSame(Thread.currentThread(), threads.get(0));

        // Reads consumerThread while holding the lock on queue.items.
        await(() -> { synchronized (queue.items) { return queue.consumerThread == null; } });
        queue.enqueue(4);
        await(() -> received.size() == 4);
        assertEquals(4, (int) received.get(3));
        // A different thread handled item 4, proving that a new worker was started.
        assertNotSame(threads.get(0), threads.get(3));
    }
}
