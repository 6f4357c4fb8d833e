/*
 * Turns one asynchronous SNMP GET response into an OID-ordered map of values and hands that map to
 * every registered interceptor. If the response is missing, or every binding is null or an
 * exception, each OID of the request is mapped to the query manager's timeout value instead. An
 * .9999 OID carrying endOfMibView is added as an end-of-poll marker. Completion is signalled in a
 * finally block, so the pending count drops even when processing throws.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpGetResponseListener extends SnmpResponseListener {
    final Logger log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");

    public SnmpGetResponseListener(PollingConfiguration pc) {
        super(pc);
    }

    @Override
    public void onResponse(ResponseEvent event) {
        try {
            responseReceived(event);
            PDU request = event.getRequest();
            PDU response = event.getResponse();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            String address = stub.getTarget().getAddress().toString();

            log.info(Utils.logPrefix(address, "response=" + response));
            // A response with zero bindings also counts as a timeout, because allMatch on an empty
            // stream returns true.
            boolean timeout = (response == null) ||
                    (response.getVariableBindings().stream().allMatch((vb) -> (vb.getVariable() == null || vb.getVariable().isException())));

            // The TreeMap hands OIDs to the interceptors in ascending order.
            Map<OID, Variable> results = Maps.newTreeMap();
            if (timeout) {
                log.warn(Utils.logPrefix(address, "SNMP GET timeout. Request " + request));
                request.getVariableBindings().stream().map(VariableBinding::getOid).forEach((oid) -> {
                    results.put(oid, SnmpQueryManager.timeout);
                });
            } else {
                response.getVariableBindings().forEach((vb) -> {
                    results.put(vb.getOid(), vb.getVariable());
                });
            }

            // end of poll
            results.put(new OID(".9999"), Null.endOfMibView);
            interceptors.forEach((interceptor) -> {
                interceptor.apply(results);
            });
        } catch (Exception ex) {
            log.error("Unknown exception: ", ex);
        } finally {
            // This runs after a caught exception too, so threads in waitForCompletion are still
            // woken.
            notifyCompletion();
        }
    }

}
