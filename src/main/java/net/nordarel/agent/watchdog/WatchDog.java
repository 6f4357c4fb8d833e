/*
 * Holds one shared list of checks and, once started, runs them all in the order they were added on
 * one daemon thread at a fixed rate. Checks may be added before or after start, since the list is
 * read afresh on each run.
 */
package net.nordarel.agent.watchdog;

import com.typesafe.config.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Runs every added check once each watchdog.interval_sec (60 s unless configured) after start.
 * A check that throws is logged, and the other checks go on.
 */
public class WatchDog {
    private static final WatchDog instance = new WatchDog();

    private final Logger log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
    private final List<Runnable> checks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "watchdog");
        t.setDaemon(true);
        return t;
    });

    public static WatchDog getInstance() {
        return instance;
    }

    public void addCheck(Runnable check) {
        checks.add(check);
    }

    public void start() {
        Config c = ConfigManager.load();
        long intervalSec = c.hasPath("watchdog.interval_sec") ? c.getLong("watchdog.interval_sec") : 60L;
        // The first run comes one interval after start, then one every interval, so 60 gives runs
        // at 60, 120 and 180 s. A value of 0 or less makes scheduleAtFixedRate throw, and calling
        // start again adds a second series.
        executor.scheduleAtFixedRate(this::runChecks, intervalSec, intervalSec, TimeUnit.SECONDS);
    }

    void runChecks() {
        for (Runnable check : checks) {
            try {
                check.run();
            } catch (Exception e) {
                // Only Exception is caught; an Error from a check would end the whole series,
                // because scheduleAtFixedRate stops once a run throws.
                log.error("Watchdog check " + check.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
