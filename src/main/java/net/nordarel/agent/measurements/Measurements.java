/*
 * Holds what the agent reports about itself: the measurables that components add, plus the uuid
 * and the offline flag. MeasurementsSnapshot reads all of it at once.
 */
package net.nordarel.agent.measurements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

/**
 * The agent's measurables with its uuid and offline flag. Components add to it while the status
 * sender's thread reads it.
 */
public class Measurements {
    private final String uuid;
    /**
     * volatile so that a change made on one thread is seen by the reader on another.
     */
    private volatile boolean offline = false;
    /**
     * Copy-on-write, so adding while another thread iterates never throws
     * ConcurrentModificationException. Each add copies the list, which suits a few adds and many
     * reads.
     */
    private final List<BaseMeasurable<?>> measurables = new CopyOnWriteArrayList<>();

    public Measurements(String uuid) {
        this.uuid = uuid;
    }

    public void add(BaseMeasurable<?> measurable) {
        measurables.add(measurable);
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the live list, and a snapshot iterates over it.
     */
    public List<BaseMeasurable<?>> getMeasurables() {
        return measurables;
    }
}
