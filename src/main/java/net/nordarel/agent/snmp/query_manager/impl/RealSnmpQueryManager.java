/*
 * Sends SNMP queries through snmp4j over one UDP socket bound on all local interfaces. start
 * registers a user security model, opens the wrapped transport and creates the Snmp session. run
 * counts the query as pending on the listener and builds a GET or GETBULK PDU, whose community or
 * context comes from the polling configuration through makePdu. Replies arrive asynchronously on
 * the listener passed to snmp.send. A community target whose community ends up empty gets an
 * immediate empty response instead.
 */
package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.InetAddress;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

// Sends SNMP GET and GETBULK queries over a UDP transport
public class RealSnmpQueryManager implements SnmpQueryManager {
    private final Logger     log;

    protected Snmp                     snmp      = null;
    private   WrappedUdpTransportMapping transport = null;

    public RealSnmpQueryManager() {
        // Selects snmp4j's Log4j log factory through the system property the library reads, set
        // here before start() uses the library.
        System.setProperty("snmp4j.LogFactory", "org.snmp4j.log.Log4jLogFactory");
        log       = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public Snmp getSnmp() {
        return snmp;
    }

    @Override
    public void start() throws IOException {
        // A USM with a freshly generated local engine ID and engine boots 0 is added to the
        // process-wide SecurityModels singleton, which SNMPv3 user targets depend on.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);
        InetAddress addr = InetAddress.getByAddress(new byte[] {0, 0, 0, 0});
        transport = new WrappedUdpTransportMapping(new UdpAddress(addr, 0));
        // Requests 25 × 1024 × 1024 = 26,214,400 bytes; the values read back below are only
        // logged.
        transport.setReceiveBufferSize(25 * 1024 * 1024);

        int receiveBufferSize=transport.getReceiveBufferSize();
        int maxInboundMessageSize=transport.getMaxInboundMessageSize();
        int socketTimeout=transport.getSocketTimeout();
        log.info("Starting SNMP query manager and transport: " +
            " receiveBufferSize="+receiveBufferSize+
            " maxInboundMessageSize="+maxInboundMessageSize+
            " socketTimeout="+socketTimeout);

        // The session is created on the transport before listen() starts receiving, so incoming
        // replies already have a dispatcher attached.
        snmp = new Snmp(transport);
        transport.listen();
    }

    /**
     * The null checks let this run when start() was never called or failed part way. Any exception
     * while closing is logged, not thrown.
     */
    @Override
    public void shutdown() {
        try {
            log.info("Closing SNMP query manager and transport");
            if (snmp != null) snmp.close();
            if (transport != null) transport.close();
        } catch (Exception e) {
            log.error("Exception while trying to close UDP transport: ", e);
        }
    }

    /**
     * Dispatches on query.type: PDU.GET builds one GET with all the query's OIDs, and WALK builds
     * one GETBULK step.
     */
    @Override
    public void run(PollingConfiguration pc,
                    Target target,
                    Query query,
                    SnmpResponseListener listener) {
        // Without a target nothing is sent, so nothing is counted as pending.
        if (target == null) {
            return;
        }
        listener.incrementPending();

        switch (query.type) {
            case PDU.GET:
                submitGetQuery(pc, target, query, listener);
                break;
            case SnmpQueryManager.WALK:
                submitWalkQuery(pc, target, query, listener);
                break;
            default:
                throw new RuntimeException("Unsupported SNMP query type " + query.type);
        }
    }

    private void submitGetQuery(PollingConfiguration pc,
                                Target target,
                                Query query,
                                SnmpResponseListener callback) {
        GetQuery getQuery = (GetQuery) query;
        PDU   pdu = makePdu(pc, target);
        for (OID oid : getQuery.getOids()) {
            pdu.add(new VariableBinding(oid));
        }
        pdu.setType(PDU.GET);
        actuallySend(pc, target, getQuery, pdu, callback);
    }

    private void submitWalkQuery(PollingConfiguration pc,
                                 Target target,
                                 Query query,
                                 SnmpResponseListener callback) {
        WalkQuery walkQuery = (WalkQuery) query;
        PDU   pdu = makePdu(pc, target);

        // The walk resumes from lastOid when that is a different object from requestOid (a
        // reference comparison); otherwise it starts at requestOid. Each call sends a single
        // GETBULK step.
        if (walkQuery.type == SnmpQueryManager.WALK && walkQuery.lastOid != walkQuery.requestOid) {
            pdu.add(new VariableBinding(walkQuery.lastOid));
        } else {
            pdu.add(new VariableBinding(walkQuery.requestOid));
        }

        pdu.setType(PDU.GETBULK);
        // A maxRepetitions of 0 or less falls back to 10; for example, 0 gives 10 and 25 stays 25.
        pdu.setMaxRepetitions(walkQuery.maxRepetitions>0? walkQuery.maxRepetitions : 10);
        actuallySend(pc, target, walkQuery, pdu, callback);
    }

    private void actuallySend(PollingConfiguration pc,
                              Target target, Query query, PDU pdu,
                              SnmpResponseListener callback) {
        if (target == null) {
            return;
        }

        // an empty community gets an empty simulated response instead of a real query
        if (target instanceof CommunityTarget) {
            // makePdu has just set the community, so it is empty only when the configuration's
            // password and context are both empty. A context "x" with an empty password gives
            // "@x", which is sent for real.
            CommunityTarget communityTarget = (CommunityTarget) target;
            if (communityTarget.getCommunity().length() == 0) {
                simulate(pc, target, query, pdu, callback);
                return;
            }
        }

        try {
            // The stub carries the target, the query and this manager as the request's user
            // handle, and is stamped with the nanoTime send time. Send errors are only logged.
            SnmpQueryStub stub = new SnmpQueryStub(target, query, this);
            stub.setQuerySentTimeNs(System.nanoTime());
            snmp.send(pdu, target, stub, callback);
        } catch (IOException e) {
            log.error(target.getAddress() + " " + e.getMessage());
        }
    }

    /**
     * Delivers a ResponseEvent with an empty PDU of the target's kind synchronously on the calling
     * thread. The listener therefore sees an answer with no bindings, and no network traffic takes
     * place.
     */
    private void simulate(PollingConfiguration pc,
                            Target target, Query query, PDU pdu, SnmpResponseListener callback) {
        SnmpQueryStub stub = new SnmpQueryStub(target, query, this);
        PDU response = makePdu(pc, target);

        ResponseEvent responseEvent = new ResponseEvent(snmp, target.getAddress(), pdu, response, stub);
        callback.onResponse(responseEvent);
    }

    /**
     * Also writes the community into a CommunityTarget as a side effect: password "pw" with
     * context "ctx" gives community "pw@ctx", and no context gives "pw". User targets get a
     * ScopedPDU carrying the context name instead. Any other target type throws
     * IllegalArgumentException.
     */
    private PDU makePdu(PollingConfiguration pc, Target target) {
        if (target instanceof CommunityTarget) {
            CommunityTarget communityTarget = (CommunityTarget) target;
            if (! pc.getContext().isEmpty()) {
                communityTarget.setCommunity(new OctetString(pc.getPassword() + "@" + pc.getContext()));
            } else {
                communityTarget.setCommunity(new OctetString(pc.getPassword()));
            }
            return new PDU();
        }
        if (target instanceof UserTarget) {
            ScopedPDU pdu = new ScopedPDU();
            if (! pc.getContext().isEmpty()) {
                pdu.setContextName(new OctetString(pc.getContext()));
            }
            return pdu;
        }
        throw new IllegalArgumentException("Call to makePdu() with unknown SNMP target: " + target.getClass().getName());
    }
}
