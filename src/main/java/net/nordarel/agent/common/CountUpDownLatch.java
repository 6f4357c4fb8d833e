/*
 * Every method locks the latch itself, so the wait inside await releases that lock and lets the
 * counting methods change count meanwhile. Every path that brings count to zero calls notifyAll.
 */
package net.nordarel.agent.common;

/**
 * A latch whose count can go up as well as down; await returns once it reaches zero.
 */
public class CountUpDownLatch {
    /**
     * Never negative, because add and countDown clamp at zero.
     */
    private int count = 0;

    public synchronized void countUp() {
        count++;
    }

    public synchronized void add(int n) {
        // A negative n counts down in bulk: with count 2, add(-5) leaves 0 and wakes the waiters.
        count += n;
        if (count <= 0) {
            count = 0;
            notifyAll();
        }
    }

    public synchronized void countDown() {
        // countDown at zero does nothing, so extra calls never push count below zero.
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    public synchronized void reset() {
        count = 0;
        notifyAll();
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * Returns true when the count reached zero, false when timeoutMs ran out first.
     */
    public synchronized boolean await(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (count > 0) {
            // wait can return early or spuriously, so the time left is recomputed on each loop.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
