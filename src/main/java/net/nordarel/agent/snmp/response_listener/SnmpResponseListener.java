/*
 * Base class for snmp4j response listeners that counts requests still in flight, so a caller can
 * block until their answers are processed. incrementPending is called for each request that is
 * sent, each subclass's onResponse ends with notifyCompletion, and waitForCompletion waits on the
 * counter's monitor until the count reaches zero or the deadline passes. Interceptors registered
 * here receive every result map the subclasses build.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;

import org.apache.log4j.Logger;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public abstract class SnmpResponseListener implements ResponseListener {

    private final Logger log;
    protected final PollingConfiguration pc;
    private final AtomicInteger pending = new AtomicInteger(0);
    final List<Function<Map<OID, Variable>, Void>> interceptors = Lists.newArrayList();

    SnmpResponseListener(PollingConfiguration pc) {
        this.pc = pc;
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    public void addInterceptor(Function<Map<OID, Variable>, Void> interceptor) {
        interceptors.add(interceptor);
    }

    public abstract void onResponse(ResponseEvent event);

    public void incrementPending() {
        synchronized (pending) {
            pending.incrementAndGet();
        }
    }

    /**
     * Asks the Snmp session that raised the event to cancel the request for this listener; a
     * failure is only logged, so response processing continues.
     */
    void responseReceived(ResponseEvent event) {
        try {
            ((Snmp) event.getSource()).cancel(event.getRequest(), this);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Waits until no request of this listener is pending, at most timeoutMs.
     */
    public void waitForCompletion(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (pending) {
            while (pending.get() > 0 && System.currentTimeMillis() < deadline) {
                // The wait is at least 1 ms, so a deadline reached between the check and the call
                // never becomes wait(0), which would block with no time limit.
                pending.wait(Math.max(1L, deadline - System.currentTimeMillis()));
            }
        }
    }

    void notifyCompletion() {
        synchronized (pending) {
            // Only the decrement that brings the count to zero wakes the waiting threads.
            if (pending.decrementAndGet() == 0) {
                pending.notifyAll();
            }
        }
    }

}
