/*
 * Each run reads the Runtime figures and writes one line to watchdog.log; used is totalMemory
 * minus freeMemory, and integer division cuts each figure to whole MB, so 1.9 MB shows as 1MB.
 */
package net.nordarel.agent.watchdog;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Logs the heap in use, committed and at most, in MB.
 */
public class MemoryMonitor implements Runnable {
    private final Logger log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");

    @Override
    public void run() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        log.info("Memory: used=" + (rt.totalMemory() - rt.freeMemory()) / mb + "MB total=" +
                rt.totalMemory() / mb + "MB max=" + rt.maxMemory() / mb + "MB");
    }
}
