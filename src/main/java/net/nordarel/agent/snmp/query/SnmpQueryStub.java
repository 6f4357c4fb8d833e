/*
 * Pairs a query with its target and manager, so the listener can recover them from the response
 * event's user object.
 */
package net.nordarel.agent.snmp.query;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.Target;

/**
 * Rides along with a sent request as its user object, so the listener knows what was asked.
 */
public class SnmpQueryStub {
    private final Target target;
    private final Query query;
    private final SnmpQueryManager queryManager;
    /**
     * Stays 0 until setQuerySentTimeNs is called. MonitorSnmpQueryCallback reads 0 as a request
     * that was never sent and leaves it out of the round-trip time.
     */
    private long querySentTimeNs;

    public SnmpQueryStub(Target target, Query query, SnmpQueryManager queryManager) {
        this.target = target;
        this.query = query;
        this.queryManager = queryManager;
    }

    public void setQuerySentTimeNs(long querySentTimeNs) {
        this.querySentTimeNs = querySentTimeNs;
    }

    public long getQuerySentTimeNs() {
        return querySentTimeNs;
    }

    public Target getTarget() {
        return target;
    }

    public Query getQuery() {
        return query;
    }

    public SnmpQueryManager getQueryManager() {
        return queryManager;
    }
}
