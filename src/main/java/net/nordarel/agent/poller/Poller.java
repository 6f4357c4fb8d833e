/*
 * Receives per-device BulkRequests and cycle starts from TopicListener, whose callbacks start
 * registers. The newest BulkRequest per device is kept. Each StartToPoll goes to a single cycle
 * thread, so cycles never overlap and run in arrival order. A cycle reuses or replaces each named
 * device's DevicePoller and runs them all on the cached pool. It waits for every one, then sends
 * an all-done marker to each partition of the cycle's response topic and flushes. A device with no
 * BulkRequest gets a refresh summary instead of being polled.
 */
package net.nordarel.agent.poller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.DevicePoller.BulkReqFlags;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.StartToPoll;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Integer32;

/**
 * Keeps one DevicePoller per device with the newest BulkRequest for it, and runs a polling cycle
 * for each StartToPoll: every device the cycle names polls in parallel, then the all-done marker
 * goes to each partition of the response topic.
 */
public class Poller {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final String uuid;
    private final String areaName;
    private final String region;
    private final SnmpQueryManager snmp;
    private final KafkaProducer<Long, Serializable> producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final Measurements measurements;
    /**
     * The newest BulkRequest per device id. The listener thread writes it and the cycle thread
     * reads it.
     */
    private final Map<Integer, BulkRequest> requests = new ConcurrentHashMap<>();
    /**
     * One DevicePoller per device id, each with its own ForkJoinPool. A poller is replaced when
     * its device's address changes.
     */
    private final Map<Integer, DevicePoller> devicePollers = new ConcurrentHashMap<>();
    /**
     * A single thread, so a new StartToPoll waits until the previous cycle has finished.
     */
    private final ExecutorService cycleExecutor = Executors.newSingleThreadExecutor();
    /**
     * An unbounded cached pool that runs one task per device in a cycle.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Figures from the last finished cycle, reported through the measurables.
     */
    private final AtomicInteger lastCycleNumber = new AtomicInteger(0);
    private final AtomicLong lastCycleResponses = new AtomicLong(0);

    public Poller(String uuid, String areaName, String region, SnmpQueryManager snmp,
                  KafkaProducer<Long, Serializable> producer,
                  PollingConfigurationManager pollingConfigurationManager, Measurements measurements) {
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;
        this.snmp = snmp;
        this.producer = producer;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.measurements = measurements;
    }

    /**
     * Throws while Kafka can not be reached: the agent's topic can not be looked up then. The
     * Poller's measurables are added once it has started, so failed attempts add none.
     */
    public void start() {
        producer.partitionsFor(Utils.topic(areaName, "agent." + region));
        measurements.add(new BaseMeasurable<>("numDevices", "Poller", devicePollers::size));
        measurements.add(new BaseMeasurable<>("cycleNumber", "Poller", lastCycleNumber::get));
        measurements.add(new BaseMeasurable<>("responseMessagesSent", "Poller", lastCycleResponses::get));
        TopicListener listener = TopicListener.getInstance();
        listener.setBulkQueriesTableListener(this::onBulkRequest);
        listener.setStartPollingListener(this::onStartToPoll);
        log.info("Poller started");
    }

    private void onBulkRequest(BulkRequest request) {
        // Keeps whichever request has the later updatedAt, and the new one wins a tie. Old 100 and
        // new 100 keeps the new request; old 200 and new 150 keeps the old one.
        requests.merge(request.getDevId(), request, (old, neu) -> neu.getUpdatedAt() >= old.getUpdatedAt() ? neu : old);
    }

    private void onStartToPoll(StartToPoll start) {
        // Returns at once, so the listener thread never waits for a cycle.
        cycleExecutor.submit(() -> runCycle(start));
    }

    private void runCycle(StartToPoll start) {
        PollingCycleContext context = new PollingCycleContext(start.getResponseTopic(), start.getCycleNumber(),
                start.getCycleTimestamp(), System.currentTimeMillis(), start.getPollingIntervalMs());
        long submitted = System.currentTimeMillis();
        List<Future<?>> running = new ArrayList<>();
        for (Map.Entry<Integer, Long> device : start.getDevices().entrySet()) {
            BulkRequest request = requests.get(device.getKey());
            if (request == null) {
                // Such a device is not polled this cycle, and sends a refresh request instead.
                sendRefreshRequest(context, device.getKey());
                continue;
            }
            // compute runs atomically for each key. An existing poller for the same address is
            // kept, one whose address changed is shut down and replaced, and a new device gets a
            // new poller.
            DevicePoller dp = devicePollers.compute(device.getKey(), (id, old) -> {
                if (old != null && old.getRequest().getAddress().equals(request.getAddress())) {
                    return old;
                }
                if (old != null) {
                    old.shutdown();
                }
                return new DevicePoller(uuid, snmp, id, request.getAddress(), pollingConfigurationManager, producer, new ForkJoinPool());
            });
            // Gives the poller the newest request before its task is submitted.
            dp.prepareForCycle(request);
            // MISSING is set when the stored request is older than the updatedAt the cycle expects
            // for that device. Stored 100 with expected 120 sets it; stored 120 with expected 120
            // does not.
            EnumSet<BulkReqFlags> flags = request.getUpdatedAt() < device.getValue()
                    ? EnumSet.of(BulkReqFlags.MISSING) : EnumSet.noneOf(BulkReqFlags.class);
            // dp and flags are captured per iteration, so each task polls its own device.
            running.add(pool.submit(() -> dp.execute(context, flags, submitted)));
        }
        // The all-done markers are sent only after every device task has ended. A failed device
        // task is logged and does not stop the wait for the others.
        for (Future<?> f : running) {
            try {
                f.get();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // A marker goes to every partition of the response topic, not only to those that received
        // data.
        for (PartitionInfo partition : producer.partitionsFor(context.getResponseTopic())) {
            AgentResponse allDone = AgentResponse.makeAllDoneResponse();
            allDone.setCycleNumber(context.getCycleNumber());
            allDone.setCycleTimestamp(context.getCycleTimestamp());
            producer.send(allDone.makeRecord(context, partition.partition()), KafkaProducerFactory::onCompletion);
        }
        // Blocks until every record of this cycle, data and markers alike, has been sent or has
        // failed.
        producer.flush();
        // Updated only after the cycle has finished, so the measurables always show the last
        // complete cycle.
        lastCycleNumber.set(context.getCycleNumber());
        lastCycleResponses.set(context.getResponseMessagesSent());
        log.info(Utils.commonLog(context, "POLLING", "cycle done, devices=" + running.size()
                + " queries=" + context.getQueriesSent() + " responses=" + context.getResponseMessagesSent()));
    }

    /**
     * A device the cycle names but holds no BulkRequest for gets a summary that asks for one.
     */
    private void sendRefreshRequest(PollingCycleContext context, int devId) {
        AgentResponse summary = AgentResponse.makeDeviceSummaryResponse();
        summary.setDevId(devId);
        summary.setCycleNumber(context.getCycleNumber());
        summary.setCycleTimestamp(context.getCycleTimestamp());
        summary.put(AgentResponse.REFRESH_BULK_REQUEST, new Integer32(0));
        producer.send(summary.makeRecord(context), KafkaProducerFactory::onCompletion);
    }

    public void shutdown() {
        // shutdownNow interrupts the running cycle and device tasks and drops queued StartToPolls.
        // Each DevicePoller is then shut down.
        cycleExecutor.shutdownNow();
        pool.shutdownNow();
        devicePollers.values().forEach(DevicePoller::shutdown);
    }
}
