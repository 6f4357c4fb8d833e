/*
 * Contract for the SNMP engine: start opens the transport, run submits a query whose results reach
 * the listener, and shutdown closes it. timeout is the shared marker value compared against
 * returned values.
 */
package net.nordarel.agent.snmp.query_manager;

import java.io.IOException;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public interface SnmpQueryManager {
    Variable timeout = new Null();   // value reported when a query times out

    int WALK         = 1000;

    Snmp getSnmp();

    void start() throws IOException;

    void shutdown();

    void run(PollingConfiguration pc, Target target, Query query, SnmpResponseListener listener);
}
