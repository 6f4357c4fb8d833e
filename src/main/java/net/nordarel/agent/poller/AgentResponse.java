/*
 * Kafka message value that a poller sends about one device during a polling cycle. A Role marks it
 * as a start- or end-of-cycle marker, a device summary, polling data or an all-done notice, and
 * values maps string keys (triplets or summary names) to SNMP variables, kept sorted by the
 * TreeMap. Instances come only from the static factories, which stamp the local agent name through
 * the private constructor and set the role. Callers then fill ids, cycle fields and values through
 * setters before makeRecord wraps the instance in a ProducerRecord keyed by devId. Unknown JSON
 * properties are ignored when reading.
 */
package net.nordarel.agent.poller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.snmp4j.smi.Variable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentResponse implements Serializable {
    private static final long serialVersionUID = 42L;

    /**
     * Only the key's presence matters: isRefreshRequested ignores the stored value, and
     * DevicePoller adds this key to the device summary when the MISSING flag is set.
     */
    static final String REFRESH_BULK_REQUEST = "refresh";

    /**
     * SOC and EOC are set by the start- and end-of-cycle factories; any response not built by a
     * marker or summary factory keeps DATA.
     */
    public enum Role {SOC, EOC, SUMMARY, DATA, ALLDONE};

    private long requestId;
    private long requestUpdatedAt;
    private String agent;
    private int devId;
    private int cycleNumber;
    private long cycleTimestamp;
    private Role role = Role.DATA;
    /**
     * Final and never replaced, so clear empties it in place and getValues hands callers the live
     * map.
     */
    private final Map<String, Variable> values = new TreeMap<>();

    /**
     * Package-private, unlike the other factories; DevicePoller uses it for the per-cycle device
     * summary.
     */
    static AgentResponse makeDeviceSummaryResponse() {
        AgentResponse resp = new AgentResponse();
        resp.role = Role.SUMMARY;
        return resp;
    }

    public static AgentResponse makeStartOfCycleResponse() {
        AgentResponse resp = new AgentResponse();
        resp.role = Role.SOC;
        return resp;
    }

    public static AgentResponse makeEndOfCycleResponse() {
        AgentResponse resp = new AgentResponse();
        resp.role = Role.EOC;
        return resp;
    }

    public static AgentResponse makeAllDoneResponse() {
        AgentResponse resp = new AgentResponse();
        resp.role = Role.ALLDONE;
        return resp;
    }

    /**
     * No role assignment is needed, since the field initializer already sets DATA.
     */
    public static AgentResponse makePollingDataResponse() {
        return new AgentResponse();
    }

    public boolean isRefreshRequested() {
        return values.containsKey(REFRESH_BULK_REQUEST);
    }

    public void put(String triplet, Variable value) {
        values.put(triplet, value);
    }

    /**
     * Private, so instances are only made through the factories; the agent name is taken once, at
     * creation.
     */
    private AgentResponse() {
        agent = Utils.getMyName();
    }

    /**
     * devId widened to long, so every record for one device carries the same key and, under
     * key-based partitioning, lands in the same partition.
     */
    private long makeKey() {
        return devId;
    }

    public ProducerRecord<Long, Serializable> makeRecord(PollingCycleContext context) {
        return new ProducerRecord<>(context.getResponseTopic(), makeKey(), this);
    }

    /**
     * The explicit partition overrides key-based placement; the key is still devId.
     */
    public ProducerRecord<Long, Serializable> makeRecord(PollingCycleContext context, int partition) {
        return new ProducerRecord<>(context.getResponseTopic(), partition, makeKey(), this);
    }

    /**
     * Resets cycle data and role for reuse, but keeps requestId, requestUpdatedAt and agent.
     */
    public void clear() {
        devId = 0;
        cycleNumber = 0;
        cycleTimestamp = 0L;
        role = Role.DATA;
        values.clear();
    }



    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getRequestUpdatedAt() {
        return requestUpdatedAt;
    }

    public void setRequestUpdatedAt(long requestUpdatedAt) {
        this.requestUpdatedAt = requestUpdatedAt;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public void setCycleTimestamp(long cycleTimestamp) {
        this.cycleTimestamp = cycleTimestamp;
    }

    /**
     * Returns the live map, not a copy; sendDeviceSummary writes summary entries straight into it.
     */
    public Map<String, Variable> getValues() {
        return values;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Prints every value, which can be long for large blocks.
     */
    public String toString() {
        return "AgentResponse{" +
                "id=" + requestId +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimestamp=" + cycleTimestamp +
                ", devId=" + devId +
                ", role=" + role +
                ", values=" + values +
                '}';
    }

    /**
     * Same fields as toString but only the number of values, for per-response log lines.
     */
    public String brief() {
        return "AgentResponse{" +
                "id=" + requestId +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimestamp=" + cycleTimestamp +
                ", devId=" + devId +
                ", role=" + role +
                ", values=" + values.size() +
                '}';
    }
}
