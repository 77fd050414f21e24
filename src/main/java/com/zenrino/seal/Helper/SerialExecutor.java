/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor. Each task is
 * wrapped so its finally block starts the next one, even when the task throws. active is null only
 * while the queue is idle. Both methods lock on this instance, so queueing and handoff do not
 * race.
 */
package com.zenrino.seal.Helper;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void execute(final Runnable command) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
