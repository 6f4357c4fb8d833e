/*
 * Carries one walk request and its answer in a single serializable message. RemoteCommandExecutor
 * reads address, pollingConfigName and oid, fills results or error in place, and sends the same
 * object back keyed by id.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Asks the agent for an SNMP walk of the subtree under oid at an address, with a named polling
 * configuration. The agent answers with the same message, results holding every OID of the
 * subtree with its value, or error saying why there are none.
 */
public class AgentQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String address;
    private final String pollingConfigName;
    private final String oid;
    /**
     * The TreeMap keeps results sorted by the OID's string form, so "1.3.6.1.2.1.10" sorts before
     * "1.3.6.1.2.1.2". The getter returns this live map, and the executor's interceptor writes
     * into it.
     */
    private final Map<String, String> results = new TreeMap<>();
    /**
     * error and results can both be set, because the interceptor records "timeout" while keeping
     * any values it has already stored.
     */
    private String error;

    public AgentQuery(long id, String address, String pollingConfigName, String oid) {
        this.id = id;
        this.address = address;
        this.pollingConfigName = pollingConfigName;
        this.oid = oid;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getPollingConfigName() {
        return pollingConfigName;
    }

    public String getOid() {
        return oid;
    }

    public Map<String, String> getResults() {
        return results;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "AgentQuery{id=" + id + ", address=" + address + ", pollingConfig=" + pollingConfigName
                + ", oid=" + oid + ", error=" + error + ", results=" + results + '}';
    }
}
