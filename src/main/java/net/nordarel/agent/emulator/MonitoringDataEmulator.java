/*
 * Derives each value only from the handle's hash and the timestamp, so the same handle and
 * timestamp always give the same counter.
 */
package net.nordarel.agent.emulator;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Variable;

/**
 * Answers polling in emulator mode: each handle gets a counter that starts at a value of its own
 * and grows at a rate of its own with the cycle timestamp.
 */
public class MonitoringDataEmulator {
    private static final MonitoringDataEmulator instance = new MonitoringDataEmulator();

    public static MonitoringDataEmulator getInstance() {
        return instance;
    }

    public Variable getValue(String handle, long cycleTimestamp) {
        // Masking clears the sign bit, so seed is non-negative. For example, seed 1234567 starts
        // at 234567 and grows by 68 for every second of cycleTimestamp.
        long seed = handle.hashCode() & 0x7fffffffL;
        return new Counter64(seed % 1000000L + (cycleTimestamp / 1000L) * (1 + seed % 100L));
    }
}
