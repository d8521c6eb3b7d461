/*
 * One shared instance pairs an int flag with a one-shot gate: waitForRun blocks until awake counts
 * the latch down, and after that every wait returns at once until reset installs a new closed
 * latch.
 */
package ixvatra.plugin.dlna.huan.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class StartMultiScreenLockObject  {
    public volatile int lock_flag;

    private static StartMultiScreenLockObject lockObject = new StartMultiScreenLockObject();

    public static StartMultiScreenLockObject getInstance() {
        return lockObject;
    }

    private Lock lock = new ReentrantLock();

    private volatile CountDownLatch latch = new CountDownLatch(1);

    public void setLockFlag(int flag) {
        lock.lock();
        lock_flag = flag;
        lock.unlock();
    }

    public void reset() {
        this.latch = new CountDownLatch(1);
    }

    public void waitForRun() {
        // Reads the field once, so a reset() during the wait does not release this waiter; only
        // awake() before that swap does.
        CountDownLatch latch = this.latch;
        if (latch == null) {
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void awake() {
        CountDownLatch latch = this.latch;
        if (latch != null) {
            latch.countDown();
        }
    }
}
