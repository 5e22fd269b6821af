package org.zenrovel.io;

import java.util.concurrent.CountDownLatch;

/**
 * A unit of work handed to a worker thread. run() calls runTask(), and waitfortask() returns once
 * runTask has finished, whether or not it threw.
 */
public abstract class Task implements Runnable {
    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void run() {
        try {
            runTask();
        } finally {
            done.countDown();
        }
    }

    protected abstract void runTask();

    public void waitfortask() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
