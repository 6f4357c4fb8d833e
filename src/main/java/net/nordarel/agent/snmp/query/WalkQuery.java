/*
 * The root stays final, while lastOid starts equal to it and is public so the walking code can
 * move it; maxRepetitions stays 0 until assigned.
 */
package net.nordarel.agent.snmp.query;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.smi.OID;

/**
 * A walk of the subtree under requestOid, page by page; lastOid is where the next page starts.
 */
public class WalkQuery extends Query {
    public final OID requestOid;
    public OID lastOid;
    public int maxRepetitions;

    public WalkQuery(OID requestOid) {
        this.type = SnmpQueryManager.WALK;
        this.requestOid = requestOid;
        this.lastOid = requestOid;
    }
}
