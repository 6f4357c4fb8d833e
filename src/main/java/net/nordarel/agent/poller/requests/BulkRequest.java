/*
 * Describes one device's polling request and is Serializable. The fixed fields come in through the
 * constructor, while callers add the blocks through the deque that getRequests returns.
 * findTriplet then maps an OID handle from an answer back to its triplet by searching those
 * blocks.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Everything the agent needs to poll one device: its address, the name of its credentials and
 * the blocks of OID handles with their triplets. updatedAt tells a newer request from an older one.
 */
public class BulkRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final int devId;
    private final String address;
    private final long updatedAt;
    private final String accessCredentialsName;
    private final int retries;
    private final long timeoutMs;
    private final Deque<ReqBlock> requests = new ArrayDeque<>();

    public BulkRequest(long id, int devId, String address, long updatedAt,
                       String accessCredentialsName, int retries, long timeoutMs) {
        this.id = id;
        this.devId = devId;
        this.address = address;
        this.updatedAt = updatedAt;
        this.accessCredentialsName = accessCredentialsName;
        this.retries = retries;
        this.timeoutMs = timeoutMs;
    }

    public long getId() {
        return id;
    }

    public int getDevId() {
        return devId;
    }

    public String getAddress() {
        return address;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getAccessCredentialsName() {
        return accessCredentialsName;
    }

    public int getRetries() {
        return retries;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Returns the live deque, not a copy, so blocks added or removed through it change what
     * findTriplet searches.
     */
    public Deque<ReqBlock> getRequests() {
        return requests;
    }

    /**
     * The triplet of an OID handle, or null when no block holds it.
     */
    public String findTriplet(String handle) {
        // Blocks are searched in deque order and the first block holding the handle wins, so a
        // handle present in two blocks yields the triplet of the earlier one. The cost grows with
        // the number of blocks.
        for (ReqBlock rb : requests) {
            String triplet = rb.getHandles().get(handle);
            if (triplet != null) {
                return triplet;
            }
        }
        return null;
    }
}
