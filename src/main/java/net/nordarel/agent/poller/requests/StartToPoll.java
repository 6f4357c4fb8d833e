/*
 * Carries a cycle's number, timestamp, interval and response topic, which are the values a
 * PollingCycleContext holds for the cycle, and a device map that the caller fills after
 * construction.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts one polling cycle. devices maps each device the cycle polls to the updatedAt of its
 * newest BulkRequest, so the agent can tell a missing or old request; responses go to
 * responseTopic.
 */
public class StartToPoll implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int cycleNumber;
    private final long cycleTimestamp;
    private final long pollingIntervalMs;
    private final String responseTopic;
    private final Map<Integer, Long> devices = new HashMap<>();

    public StartToPoll(int cycleNumber, long cycleTimestamp, long pollingIntervalMs, String responseTopic) {
        this.cycleNumber = cycleNumber;
        this.cycleTimestamp = cycleTimestamp;
        this.pollingIntervalMs = pollingIntervalMs;
        this.responseTopic = responseTopic;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    /**
     * Returns the live HashMap, so the sender fills it directly. Keys are device ids and values
     * are updatedAt times, and a device put twice keeps only its last value.
     */
    public Map<Integer, Long> getDevices() {
        return devices;
    }
}
