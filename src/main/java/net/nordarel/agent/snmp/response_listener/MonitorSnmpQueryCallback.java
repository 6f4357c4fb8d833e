/*
 * Listens for one device's GET answers across cycles. beginCycle sets the cycle and request and
 * clears the per-cycle counters. Each answer then passes through onResponse, which measures
 * round-trip time, and on to super.onResponse, whose interceptor is onResults. onResults builds
 * the response, counts it as an answer or a timeout and passes it on. The counters are LongAdders
 * and the cycle fields are volatile because answers may arrive on other threads than the one that
 * starts cycles.
 */
package net.nordarel.agent.snmp.response_listener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The listener of one SNMP sender task of a DevicePoller. Each GET answer becomes a DATA
 * AgentResponse of the current cycle, its values keyed by the triplets of the BulkRequest, and is
 * handed to the function, which sends it and counts the latch down.
 */
public class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
    private final int devId;
    private final CountUpDownLatch latch;
    private final BiFunction<PollingCycleContext, AgentResponse, Void> function;
    /**
     * Null until the first beginCycle, which must therefore come before any answer, since
     * onResults reads both fields.
     */
    private volatile PollingCycleContext context;
    private volatile BulkRequest request;

    private final LongAdder responseCounter = new LongAdder();
    private final LongAdder timeoutCounter = new LongAdder();
    private final LongAdder rttCount = new LongAdder();
    private final LongAdder rttSumNs = new LongAdder();
    /**
     * Not cleared by beginCycle, so it keeps the time of the last answer across cycles; 0 means
     * none yet.
     */
    private final AtomicLong lastContactTimeMs = new AtomicLong(0);

    public MonitorSnmpQueryCallback(int devId, String address, PollingConfiguration pc, CountUpDownLatch latch,
                                    BiFunction<PollingCycleContext, AgentResponse, Void> function) {
        super(pc);
        this.devId = devId;
        this.latch = latch;
        this.function = function;
        addInterceptor(this::onResults);
    }

    public void beginCycle(PollingCycleContext context, BulkRequest request) {
        this.context = context;
        this.request = request;
        responseCounter.reset();
        timeoutCounter.reset();
        rttCount.reset();
        rttSumNs.reset();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        // A simulated answer was never sent, and its stub has no send time.
        long sentNs = ((SnmpQueryStub) event.getUserObject()).getQuerySentTimeNs();
        // Only a real answer with a recorded send time adds to the round-trip figures; a timeout
        // adds nothing.
        if (event.getResponse() != null && sentNs != 0) {
            rttSumNs.add(System.nanoTime() - sentNs);
            rttCount.increment();
        }
        super.onResponse(event);
    }

    private Void onResults(Map<OID, Variable> results) {
        AgentResponse response = AgentResponse.makePollingDataResponse();
        response.setCycleNumber(context.getCycleNumber());
        response.setCycleTimestamp(context.getCycleTimestamp());
        response.setDevId(devId);
        boolean timeout = true;
        // endOfMibView values are left out of both the timeout test and the response.
        for (Map.Entry<OID, Variable> e : results.entrySet()) {
            if (e.getValue() == Null.endOfMibView) {
                continue;
            }
            // The block counts as a timeout only if every other value is the timeout marker. No
            // values at all, or only endOfMibView, also count as a timeout.
            timeout &= SnmpQueryManager.timeout.equals(e.getValue());
            // Values whose OID has no triplet in the request are dropped.
            String triplet = request.findTriplet(e.getKey().toString());
            if (triplet != null) {
                response.put(triplet, e.getValue());
            }
        }
        if (timeout) {
            timeoutCounter.increment();
        } else {
            responseCounter.increment();
            lastContactTimeMs.set(System.currentTimeMillis());
        }
        return function.apply(context, response);
    }

    /**
     * For a block with no valid OID: it is counted done without a query.
     */
    public void skipQuery() {
        latch.countDown();
    }

    public long getResponseCounter() {
        return responseCounter.longValue();
    }

    public long getTimeoutCounter() {
        return timeoutCounter.longValue();
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs.get();
    }

    public double getAvgSnmpRttMs() {
        long n = rttCount.longValue();
        // Converts nanoseconds to milliseconds: three answers totalling 6,000,000 ns give 2.0 ms,
        // and with no answers the result is 0.0.
        return n == 0 ? 0.0 : rttSumNs.doubleValue() / n / 1e6;
    }
}
