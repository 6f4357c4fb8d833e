/*
 * Processes one page of an SNMP walk. Bindings that stay under the requested OID subtree are
 * copied into an ordered map, and the map is passed to the interceptors. Unless the walk has
 * ended, the query manager then runs the same query again from the last OID received. The
 * WalkQuery carries the walk's state between pages in requestOid and lastOid. The walk ends on an
 * empty page, a repeated OID, an OID outside the subtree, or an exception or null value, and the
 * OID where it stops is mapped to endOfMibView.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpWalkResponseListener extends SnmpResponseListener {
    private final Logger log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");

    public SnmpWalkResponseListener(PollingConfiguration pc) {
        super(pc);
    }

    @Override
    public void onResponse(ResponseEvent event) {
        boolean walkComplete = false;
        try {
            responseReceived(event);
            PDU response = event.getResponse();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            String address = stub.getTarget().getAddress().toString();
            WalkQuery query = (WalkQuery) stub.getQuery();

            log.info(Utils.logPrefix(address, "response=" + response));
            // endOfMibView is the end of the device's data, which ends the walk below.
            boolean timeout = (response == null) ||
                    (response.getVariableBindings().stream().allMatch((vb) -> (vb.getVariable() == null ||
                            (vb.getVariable().isException() && !Null.endOfMibView.equals(vb.getVariable())))));

            Map<OID, Variable> results = Maps.newTreeMap();
            if (timeout) {
                // On timeout only the last OID the walk reached is reported, mapped to the timeout
                // value, and no further page is requested.
                results.put(query.lastOid, SnmpQueryManager.timeout);
                log.warn(Utils.logPrefix(address, "SNMP WALK timeout. Request OID: " + query.requestOid + " last response: " + query.lastOid));
                interceptors.forEach((interceptor) -> {
                    interceptor.apply(results);
                });
            } else {
                walkComplete = response.getVariableBindings().isEmpty();
                OID lastResponseOid = null;
                for (VariableBinding vb : response.getVariableBindings()) {
                    OID oid = vb.getOid();
                    // This compares only with the binding just before, which catches an agent that
                    // returns the same OID twice in a row.
                    if (oid.equals(lastResponseOid)) {
                        log.error(Utils.logPrefix(address, "Error: OID not increasing: " + oid));
                        results.put(oid, vb.getVariable());
                        results.put(oid, Null.endOfMibView);
                        walkComplete = true;
                        break;
                    }
                    // A copy is kept so the saved continuation point does not share the binding's
                    // OID object.
                    lastResponseOid = new OID(oid);

                    Variable variable = vb.getVariable();
                    if (Utils.getDebugLevel() > 2)
                        log.info(Utils.logPrefix(address, "OID=" + oid + " var=" + variable + " isException=" + variable.isException()));
                    // Example: with requestOid 1.3.6.1.2.1.2 (7 arcs), a returned 1.3.6.1.2.1.3.1
                    // differs within its first 7 arcs. It is therefore mapped to endOfMibView, and
                    // the walk stops.
                    if (oid.leftMostCompare(query.requestOid.size(), query.requestOid) != 0 || variable.isException() || Utils.isNull(variable)) {
                        results.put(oid, Null.endOfMibView);
                        walkComplete = true;
                        break;
                    }
                    results.put(oid, variable);
                }
                interceptors.forEach((interceptor) -> {
                    interceptor.apply(results);
                });
                // lastResponseOid stays null only for an empty page, which has already set
                // walkComplete. The next request starts after the last OID stored on this page.
                if (!walkComplete && lastResponseOid != null) {
                    query.lastOid = lastResponseOid;
                    if (Utils.getDebugLevel() > 2)
                        log.info(Utils.logPrefix(address, "continue snmp walk from " + lastResponseOid));
                    stub.getQueryManager().run(pc, stub.getTarget(), query, this);
                }
            }
        } catch (Exception ex) {
            log.error("Unknown exception: ", ex);
        } finally {
            notifyCompletion();
        }
    }

}
