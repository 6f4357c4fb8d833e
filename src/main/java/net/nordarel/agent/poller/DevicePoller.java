/*
 * Polls one device once per cycle. prepareForCycle stores the BulkRequest and resets the latch,
 * counters and base-class state; execute then brackets the cycle with start and end markers,
 * starts an fping monitor for ICMP blocks and spreads the remaining request blocks over sender
 * tasks on the ForkJoinPool. A CountUpDownLatch tracks outstanding work: one unit per queued SNMP
 * block plus one per fping monitor, released by the SNMP callback, the fping callback or the
 * emulator loop. execute waits on it until 10 seconds before the cycle ends, then sends a device
 * summary built from the pooled callbacks' counters. The stop flag and sentinel blocks appended to
 * the queue end the sender loops.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.fping.SingleHostFPingMonitor;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.MonitorSnmpQueryCallback;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DevicePoller extends SequentialResponseGenerator {
    private final Logger log;
    private final Logger detailedLog;
    private final String uuid;
    protected final int devId;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfMgr;

    /**
     * When execute receives MISSING, the device summary carries the refresh key so the receiver
     * can resend the bulk request.
     */
    enum BulkReqFlags {MISSING};

    /**
     * Set by prepareForCycle and shutdown, cleared in execute; sender loops check it before taking
     * each block.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Counts non-empty GetQuery submissions this cycle; reset in prepareForCycle and reported as
     * numQueries.
     */
    private final LongAdder queriesSent = new LongAdder();
    private final ForkJoinPool executor;
    private int latestCycleNumber;
    BulkRequest request;
    private SnmpCollector collector;
    private PollingConfiguration pollingConfiguration;
    /**
     * Callback i is used by sender task i in sendAllSnmp, so the list must hold getParallelism()
     * entries.
     */
    private final List<MonitorSnmpQueryCallback> pooledCallbacks = Lists.newArrayList();
    private SingleHostFPingMonitor fping = null;
    /**
     * nanoTime base against which each block's time offset is scheduled.
     */
    private long cycleStartTimeNs = 0L;

    private final CountUpDownLatch latch = new CountUpDownLatch();

    DevicePoller(String uuid,
                 SnmpQueryManager snmp, int devId,
                 String address,
                 PollingConfigurationManager pollingConfMgr,
                 KafkaProducer<Long, Serializable> responseKafkaProducer,
                 ForkJoinPool executor) {
        super(address, devId, responseKafkaProducer);
        this.log = LoggerFactory.getLogger(this.getClass().getName());
        this.detailedLog = LoggerFactory.getLogger(this.getClass().getName() + "-detailed", "detailed.log");
        this.uuid = uuid;
        this.snmp = snmp;
        this.devId = devId;
        this.pollingConfMgr = pollingConfMgr;
        this.executor = executor;

        int parallelism = getParallelism();
        detailedLog.info(Utils.logPrefix(this, "Created device poller with parallelism=" + parallelism));
        // Builds one callback per sender task; all share the latch and route completed responses
        // to snmpCallback.
        if (pooledCallbacks.isEmpty()) {
            for (int i = 0; i < parallelism; i++) {
                MonitorSnmpQueryCallback callback = new MonitorSnmpQueryCallback(devId, address,
                        this.pollingConfiguration,
                        latch,
                        this::snmpCallback);
                pooledCallbacks.add(callback);
            }
        }
    }

    public BulkRequest getRequest() {
        return request;
    }

    /**
     * Runs once per completed SNMP block: stamps the current cycle's requestId and the request's
     * update time, sends the response keyed by devId, then releases one latch unit.
     */
    private Void snmpCallback(PollingCycleContext context, AgentResponse response) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() + " : snmp callback, latch=" + latch.getCount()));
        }
        response.setRequestId(requestId);
        response.setRequestUpdatedAt(request.getUpdatedAt());
        responseKafkaProducer.send(response.makeRecord(context), KafkaProducerFactory::onCompletion);
        latch.countDown();
        return null;
    }

    /**
     * Releases the single latch unit that startIcmp added for this monitor.
     */
    private Void fpingMonitorCallback(PollingCycleContext context) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() + " : fping callback, latch=" + latch.getCount()));
        }
        latch.countDown();
        return null;
    }

    int getLatestCycleNumber() {
        return latestCycleNumber;
    }

    /**
     * shutdownNow interrupts running sender and fping tasks on the pool passed to the constructor;
     * the stop flag then ends any loop still checking it.
     */
    public void shutdown() {
        executor.shutdownNow();
        log.warn(Utils.logPrefix(this, "shutting down device poller"));
        stop();
    }

    private void stop() {
        this.stop.set(true);
    }

    /**
     * Must precede execute: setting stop makes a sender still running from the previous cycle quit
     * at its next check, and the latch and query counter start again from zero.
     */
    void prepareForCycle(BulkRequest request) {
        this.request = request;
        stop();
        latch.reset();
        queriesSent.reset();
        super.reset();
        ready.set(true);
    }

    /**
     * submitted is an epoch-millisecond time, used only for the log line.
     */
    void execute(PollingCycleContext context, Set<BulkReqFlags> flags, long submitted) {
        cycleStartTimeNs = System.nanoTime();
        latestCycleNumber = context.getCycleNumber();
        // A monotonic nanoTime value serves as this cycle's id on every response sent.
        requestId = System.nanoTime();

        // prepare callbacks
        for (MonitorSnmpQueryCallback callback : pooledCallbacks) {
            // Callbacks learn the new context and request before any block is queued.
            callback.beginCycle(context, request);
        }

        // Cleared only now, after callbacks are prepared, so the senders started below do not exit
        // at once.
        stop.set(false);
        Deque<ReqBlock> requestBlocks = request.getRequests();
        // A new formatter per call, because SimpleDateFormat holds mutable state; US locale fixes
        // the day and month names.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        String submittedStr = dateFormat.format(submitted);
        // Counts are for logging; isIcmp tests a longer prefix than the SNMP filter further down.
        long icmpQueries = requestBlocks.stream().flatMap(rb -> rb.getHandles().keySet().stream()).filter(this::isIcmp).count();
        long snmpQueries = requestBlocks.stream().flatMap(rb -> rb.getHandles().keySet().stream()).filter(this::isNotIcmp).count();

        detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() +
                ", begin polling cycle, queries icmp/snmp=" + icmpQueries + "/" + snmpQueries +
                " flags=" + flags +
                " task_submitted=" + submittedStr));

        // An unknown or invalid credentials name falls back to a no-polling configuration, so the
        // cycle still runs and its markers are still sent.
        try {
            pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
        } catch (PollingConfigError e) {
            log.error("", e);
            detailedLog.error("", e);
            pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
        }
        // A fresh collector each cycle picks up this request's retries and timeout.
        collector = new SnmpCollector(snmp, address, pollingConfiguration);
        collector.setRetries(request.getRetries());
        collector.setTimeout(request.getTimeoutMs());

        sendStartOfCycleMarker(context);
        for (ReqBlock rb : requestBlocks) {
            // Each non-empty block with ICMP handles starts its own monitor; this.fping keeps only
            // the last one started.
            if (!rb.getHandles().isEmpty() && rb.hasIcmp()) {
                // start the ICMP monitor for this block
                startIcmp(context, rb);
            }
        }

        LinkedBlockingDeque<ReqBlock> queuedReqBlocks = new LinkedBlockingDeque<>();

        // Keeps blocks with at least one handle outside the 1.3.6.1.4.1.44213.1 prefix, so blocks
        // made only of such handles, ICMP ones included, are not sent as SNMP; allMatch is true on
        // an empty set, so blocks with no handles are dropped too.
        request.getRequests().stream().filter(rb -> {
            return !rb.getHandles().keySet()
                    .stream()
                    .allMatch(oid -> {
                        return oid.startsWith("1.3.6.1.4.1.44213.1");
                    });
        })
                .sorted(Comparator.comparingInt(ReqBlock::getBlockNum))
                .collect(Collectors.toCollection(() -> queuedReqBlocks));

        // One latch unit per queued block, added before any sender starts so no countDown can come
        // first.
        int count = queuedReqBlocks.size();
        latch.add(count);

        // start query sending threads
        sendAllSnmp(context, queuedReqBlocks);

        // wait for all the queries to come back or timeout
        long endOfCycleTimeMs = context.getCycleStartTimeMsLocal() + context.getPollingIntervalMs();
        try {
            // stop waiting 10 seconds before the end of the cycle
            long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 10000;
            // Example: with a 60000 ms interval and the cycle started 55000 ms ago, timeToWait is
            // 5000 - 10000 = -5000, so it is clamped to 1 ms and await returns almost at once.
            if (timeToWait < 0) {
                timeToWait = 1;
            }
            detailedLog.info(Utils.commonLog(context, "POLLING",
                    address + ", devId=" + request.getDevId() +
                    " : Waiting for the last responses to come back; pending queries=" +
                            latch.getCount() + "; wait time " + timeToWait + " ms"));
            // True only if every unit was released within timeToWait.
            boolean res = latch.await(timeToWait);

            long sumResponseCounter = pooledCallbacks.stream().mapToLong(MonitorSnmpQueryCallback::getResponseCounter).sum();

            if (res) {
                if (Utils.getDebugLevel() > 0) {
                    detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() +
                            " : All responses collected: " + sumResponseCounter));
                }
            } else {
                String msg = address + ", devId=" + request.getDevId() +
                        " : timeout waiting for the latch, latch=" + latch.getCount() +
                        ", fping.running()=" + (fping != null && fping.running());
                log.warn(Utils.commonLog(context, "POLLING", msg));
                detailedLog.warn(Utils.commonLog(context, "POLLING", msg));
            }
            // Time left until the cycle's end; negative if the cycle overran.
            long freeTimeMs = context.getCycleStartTimeMsLocal() + context.getPollingIntervalMs() - System.currentTimeMillis();
            // The summary's agentTimeout is 1 when the latch was not released in time.
            sendDeviceSummary(context, freeTimeMs, pooledCallbacks, flags, !res);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sendEndOfCycleMarker(context);
    }

    /**
     * A plain string prefix test, so any handle whose text begins with this prefix counts as ICMP.
     */
    private boolean isIcmp(String oid) {
        return oid.startsWith("1.3.6.1.4.1.44213.1.1.5");
    }

    private boolean isNotIcmp(String oid) {
        return !isIcmp(oid);
    }

    /**
     * Adds fping's own count when a monitor exists; fping holds the monitor from the latest
     * startIcmp, which prepareForCycle does not clear.
     */
    int getNumVars() {
        int numVars = (int) request.getRequests().stream().mapToLong(rb -> rb.getHandles().size()).sum();
        if (fping != null) {
            numVars += fping.getNumVars();
        }
        return numVars;
    }

    /**
     * Builds a monitor for this block, applies the loaded config and the block's parameters as
     * fping arguments, and adds its latch unit before submitting, so its callback cannot release a
     * unit that was never counted.
     */
    private void startIcmp(PollingCycleContext context, ReqBlock icmpRequest) {
        SingleHostFPingMonitor fping = new SingleHostFPingMonitor(
                request.getId(), request.getUpdatedAt(), devId, address,
                icmpRequest, responseKafkaProducer,
                this::fpingMonitorCallback);
        Config config = ConfigManager.load();
        fping.reconfigure(config);
        fping.setFpingArgsStr(icmpRequest.getParameters());
        this.fping = fping;

        latch.countUp();

        executor.submit(() -> {
            fping.execute(context);
        });
    }

    /**
     * Appends ncpu copies of one sentinel block with blockNum -1 after the real blocks, so each of
     * the ncpu tasks can end on one; emulator tasks block on take and would otherwise wait
     * forever, while real senders also stop on an empty queue.
     */
    private void sendAllSnmp(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queuedReqBlocks) {
        int ncpu = getParallelism();
        // append EOF markers to the end of the queue
        ReqBlock end = new ReqBlock();
        end.setBlockNum(-1);
        for (int i = 0; i < ncpu; ++i) {
            queuedReqBlocks.add(end);
        }

        if (Utils.isEmulator()) {
            for (int i = 0; i < ncpu; ++i) {
                executor.submit(() -> {
                    emulatorThread(context, queuedReqBlocks);
                });
            }
        } else {
            for (int i = 0; i < ncpu; ++i) {
                // Each task keeps one callback, so that callback's counters cover only the blocks
                // this task sent.
                MonitorSnmpQueryCallback callback = pooledCallbacks.get(i);
                executor.submit(() -> {
                    senderThread(context, queuedReqBlocks, callback);
                });
            }
        }
    }

    /**
     * lastContactTimeMs is the latest contact across callbacks, or 0 with none; avgSnmpRttMs
     * averages the callbacks' own averages without weighting, so averages of 2.0 and 4.0 give 3.0
     * whatever their response counts.
     */
    private void sendDeviceSummary(PollingCycleContext context, long freeTimeMs, Collection<MonitorSnmpQueryCallback> callbacks,
                                   Set<BulkReqFlags> flags, boolean timeout) {
        long lastContactTimeMs = callbacks.stream().mapToLong(MonitorSnmpQueryCallback::getLastContactTimeMs).max().orElse(0);
        long sumResponseCounter = callbacks.stream().mapToLong(MonitorSnmpQueryCallback::getResponseCounter).sum();
        long sumTimeoutCounter = callbacks.stream().mapToLong(MonitorSnmpQueryCallback::getTimeoutCounter).sum();
        double avgSnmpRttMs = callbacks.stream().mapToDouble(MonitorSnmpQueryCallback::getAvgSnmpRttMs).average().orElse(Double.NaN);

        detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() +
                " : sending device summary, " +
                " snmp_responses=" + sumResponseCounter +
                " snmp_timeouts=" + sumTimeoutCounter +
                " avg_snmp_rtt=" + avgSnmpRttMs +
                " flags=" + flags +
                " agent_timeout=" + timeout
        ));

        AgentResponse devSummaryResponse = AgentResponse.makeDeviceSummaryResponse();
        devSummaryResponse.setRequestId(requestId);
        devSummaryResponse.setRequestUpdatedAt(request.getUpdatedAt());
        devSummaryResponse.setCycleNumber(context.getCycleNumber());
        devSummaryResponse.setCycleTimestamp(context.getCycleTimestamp());
        devSummaryResponse.setDevId(devId);
        // The emulator path never increments queriesSent, so emulated cycles report 0 here.
        devSummaryResponse.getValues().put("numQueries", new Integer32(queriesSent.intValue()));
        devSummaryResponse.getValues().put("lastContactTimeMs", new Counter64(lastContactTimeMs));
        // The cast truncates fractional milliseconds, and a NaN average becomes 0.
        devSummaryResponse.getValues().put("avgSnmpRttMs", new Counter64((long) avgSnmpRttMs));
        devSummaryResponse.getValues().put("sumResponseCounter", new Counter64(sumResponseCounter));
        devSummaryResponse.getValues().put("sumTimeoutCounter", new Counter64(sumTimeoutCounter));
        devSummaryResponse.getValues().put("freeTimeMs", new Counter64(freeTimeMs));
        devSummaryResponse.getValues().put("agentTimeout", new Integer32(timeout ? 1 : 0));

        if (flags.contains(BulkReqFlags.MISSING)) {
            devSummaryResponse.getValues().put(AgentResponse.REFRESH_BULK_REQUEST, new Integer32(0));
        }

        // Sent through the SequentialResponseGenerator base class rather than straight to the
        // producer like data responses.
        sendAgentResponse(devSummaryResponse, context);
    }

    // ------------------------------------ the SNMP sender ------------------------------------------------- //

    private void emulatorThread(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queue) {
        senderEmulator(context, queue);
    }

    private void senderThread(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queue, MonitorSnmpQueryCallback callback) {
        sender(context, queue, callback);
    }

    /**
     * Half the available processors, clamped to 1..12: 1 CPU gives 0, raised to 1; 8 give 4; 32
     * give 16, capped at 12.
     */
    private int getParallelism() {
        int ncpu = Runtime.getRuntime().availableProcessors() / 2;
        if (ncpu == 0) {
            ncpu = 1;
        } else if (ncpu > 12) {
            ncpu = 12;
        }
        return ncpu;
    }

    /**
     * poll does not block, so an empty queue or a sentinel ends the loop. Each block is due at
     * cycleStartTimeNs plus its offset: with a 2 s offset and 500 ms elapsed, deltaMs is 1500 and
     * the task sleeps that long, while a block at most 10 ms early or already late is sent at
     * once.
     */
    private void sender(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> deque, MonitorSnmpQueryCallback callback) {
        try {
            while (!stop.get()) {
                ReqBlock unit = deque.poll();
                if (unit == null || unit.getBlockNum() < 0) {
                    break;
                }
                long offset = unit.getTimeOffsetNs();
                long deltaMs = (cycleStartTimeNs + offset - System.nanoTime()) / 1000000;
                if (deltaMs > 10L) {
                    Thread.sleep(deltaMs);
                }
                sendBatchQuery(context, unit, callback);
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Unlike sender, this loop releases a latch unit itself per block, since no SNMP callback is
     * involved; a non-interrupt exception is logged and ends the task, leaving its remaining
     * blocks' units held.
     */
    private void senderEmulator(PollingCycleContext context, BlockingDeque<ReqBlock> deque) {
        try {
            while (!stop.get()) {
                ReqBlock unit = deque.take();
                if (unit.getBlockNum() < 0) {
                    break;
                }
                emulateBatchQuery(context, unit);
                latch.countDown();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("", e);
        }
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "EMULATOR", address + ", devId=" + request.getDevId() +
                    " : All responses generated"));
        }
    }

    /**
     * Builds one DATA response per block from emulated values; handles with no triplet in the
     * request are left out, and the response-message count is bumped in finally even when sending
     * fails.
     */
    private void emulateBatchQuery(PollingCycleContext context, ReqBlock block) {
        try {
            AgentResponse resp = AgentResponse.makePollingDataResponse();
            resp.setRequestId(requestId);
            resp.setRequestUpdatedAt(request.getUpdatedAt());
            resp.setCycleNumber(context.getCycleNumber());
            resp.setCycleTimestamp(context.getCycleTimestamp());
            resp.setDevId(devId);

            // loop over handles in the block
            for (String handle: block.getHandles().keySet()) {
                if (!handle.isEmpty()) {
                    Variable value = MonitoringDataEmulator.getInstance().getValue(handle, context.getCycleTimestamp());
                    String triplet = request.findTriplet(handle);
                    if (triplet != null) {
                        resp.put(triplet, value);
                    }
                }
            }
            if (Utils.getDebugLevel() > 0) {
                log.info("  " + address + ", devId=" + request.getDevId() + " " + resp.brief());
            }
            responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
        } finally {
            context.incrResponseMessagesSent();
        }
    }

    /**
     * Empty or invalid handles are skipped; a block with no valid OID goes to callback.skipQuery
     * instead of being submitted, and exceptions are only logged, with no latch unit released
     * here.
     */
    private void sendBatchQuery(PollingCycleContext context, ReqBlock block, MonitorSnmpQueryCallback callback) {
        try {
            // convert ReqBlock to GetQuery
            GetQuery get = new GetQuery();

            // loop over handles in the block
            for (String handle: block.getHandles().keySet()) {
                if (!handle.isEmpty()) {
                    OID oid = new OID(handle);
                    if (oid.isValid()) {
                        get.addOid(oid);
                    }
                }
            }

            // submit non-empty GetQuery request
            if (!get.isEmpty()) {
                queriesSent.increment();
                context.incrQueriesSent();
                collector.submit(get, callback);
            } else {
                callback.skipQuery();
            }
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
        }
    }
}
