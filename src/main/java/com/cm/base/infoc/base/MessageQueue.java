/*
 * Buffers non-null items in first-in, first-out order and passes each one to a single consumer
 * callback on a background thread that starts when needed. enqueue adds the item while holding the
 * lock on items, starts a worker if none is running, and wakes it. When the queue is empty, the
 * worker waits up to waitTimeout milliseconds. If the queue is still empty after that, it clears
 * consumerThread and exits. Only the first worker ever sleeps its three-second startup delay,
 * because it clears the shared delayPending flag.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

import com.cm.base.infoc.log.DebugLogger;

public final class MessageQueue<E> {
    public interface Consumer<E> {
        void accept(E e);
    }

    final Consumer<E> consumer;
    /**
     * Idle wait in milliseconds, so 17000 means a worker stays parked for 17 seconds with nothing
     * queued before it exits.
     */
    int waitTimeout = 17000;
    boolean delayPending = true;
    Thread consumerThread = null;

    final Queue<E> items = new LinkedList<>();

    MessageQueue(QueueConfig<E> config) {
        consumer = config.consumer;
    }

    public void enqueue(E item) {
        if (item == null) return;
        synchronized (items) {
            items.offer(item);
            // consumerThread is read and written only while holding the items lock, so at most one
            // worker exists at a time. A new one is started after the previous one has exited.
            if (consumerThread == null) {
                // 消费线程：首次启动延迟 3 秒，队列空闲超时后退出
                consumerThread = new Thread() {
                    @Override
                    public void run() {
                        DebugLogger.log("创建消费队列线程");
                        if (delayPending) {
                            delayPending = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        for (; ; ) {
                            E item;
                            synchronized (items) {
                                if (items.isEmpty()) {
                                    try {
                                        items.wait(waitTimeout);
                                        if (items.isEmpty()) {
                                            // The field is cleared while the lock is still held,
                                            // so the next enqueue sees null and starts a new
                                            // thread rather than relying on this exiting one.
                                            consumerThread = null;
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        consumerThread = null;
                                        break;
                                    }
                                }
                                item = items.poll();
                            }
                            // The callback runs outside the lock, so producers can keep enqueueing
                            // during slow consumer work.
                            if (consumer != null) {
                                consumer.accept(item);
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            // Wakes a worker parked in items.wait so it picks up the new item before its idle
            // timeout ends.
            items.notify();
        }
    }

    static final class QueueConfig<E> {
        Consumer<E> consumer = null;
    }
}
