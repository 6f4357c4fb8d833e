/*
 * A GET query: its type is fixed to PDU.GET and it collects OIDs in the order added; getOids
 * returns that live list.
 */
package net.nordarel.agent.snmp.query;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

public class GetQuery extends Query {
    private final List<OID> oids = new ArrayList<>();

    public GetQuery() {
        type = PDU.GET;
    }

    public GetQuery(OID oid) {
        this();
        addOid(oid);
    }

    public void addOid(OID oid) {
        oids.add(oid);
    }

    public boolean isEmpty() {
        return oids.isEmpty();
    }

    public List<OID> getOids() {
        return oids;
    }
}
