/*
 * Adds a throwing check and a counting check to the shared WatchDog and runs them once without
 * start; a count of 1 shows the throw was caught.
 */
package net.nordarel.agent.watchdog;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WatchDogTest {

    @Test
    void failingCheckDoesNotStopOthers() {
        AtomicInteger runs = new AtomicInteger();
        WatchDog watchDog = WatchDog.getInstance();
        watchDog.addCheck(() -> {
            throw new IllegalStateException("check failed");
        });
        watchDog.addCheck(runs::incrementAndGet);
        watchDog.runChecks();
        assertEquals(1, runs.get());
    }
}
