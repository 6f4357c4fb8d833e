/*
 * Carries one polling cycle's identity and timing from its StartToPoll to the code that polls each
 * device, and gathers two totals for the cycle. The five values are fixed at construction. The two
 * counters are LongAdders, so the threads of many devices can add to them at once without a lock.
 */
package net.nordarel.agent.poller;

import java.util.concurrent.atomic.LongAdder;

/**
 * One polling cycle as a StartToPoll describes it, with the counts its devices add to.
 */
public class PollingCycleContext {
    private final String responseTopic;
    private final int cycleNumber;
    private final long cycleTimestamp;
    private final long cycleStartTimeMsLocal;
    private final long pollingIntervalMs;
    private final LongAdder queriesSent = new LongAdder();
    private final LongAdder responseMessagesSent = new LongAdder();

    public PollingCycleContext(String responseTopic, int cycleNumber, long cycleTimestamp,
                               long cycleStartTimeMsLocal, long pollingIntervalMs) {
        this.responseTopic = responseTopic;
        this.cycleNumber = cycleNumber;
        this.cycleTimestamp = cycleTimestamp;
        this.cycleStartTimeMsLocal = cycleStartTimeMsLocal;
        this.pollingIntervalMs = pollingIntervalMs;
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public long getCycleStartTimeMsLocal() {
        return cycleStartTimeMsLocal;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public void incrQueriesSent() {
        queriesSent.increment();
    }

    public void incrResponseMessagesSent() {
        responseMessagesSent.increment();
    }

    /**
     * The sum is read while other threads may still be adding, so before the cycle's work is done
     * it can be lower than the final count.
     */
    public long getQueriesSent() {
        return queriesSent.longValue();
    }

    public long getResponseMessagesSent() {
        return responseMessagesSent.longValue();
    }
}
