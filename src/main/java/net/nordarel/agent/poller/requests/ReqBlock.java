/*
 * Holds one block of a device's request: an ordered map from OID handle to triplet, plus its
 * number, time offset and fping arguments. LinkedHashMap keeps handles in the order they were put.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One block of a BulkRequest: OID handles, each with its triplet, sent as one query at
 * timeOffsetNs into the cycle. A block of ICMP handles carries fping's arguments in parameters.
 */
public class ReqBlock implements Serializable {
    private static final long serialVersionUID = 1L;

    private int blockNum;
    private long timeOffsetNs;
    /**
     * Starts as an empty string, so a block with no fping arguments reads as empty rather than
     * null.
     */
    private String parameters = "";
    private final Map<String, String> handles = new LinkedHashMap<>();

    public Map<String, String> getHandles() {
        return handles;
    }

    public boolean hasIcmp() {
        // True as soon as any handle starts with this OID prefix; an empty block is never ICMP.
        return handles.keySet().stream().anyMatch(h -> h.startsWith("1.3.6.1.4.1.44213.1.1.5"));
    }

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public long getTimeOffsetNs() {
        return timeOffsetNs;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
}
