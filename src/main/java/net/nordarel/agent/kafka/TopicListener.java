/*
 * Reads the region's agent topic and sends each deserialized message, by its exact class, to a
 * registered handler. StartToPoll and BulkRequest handlers run on the polling thread, while
 * AgentCommand and AgentQuery handlers are passed to a thread pool. Counters record how many
 * messages of each kind arrived and how many were null, and the time of the last non-null message
 * is kept. Handlers are set through setters, and a message of a kind with no handler is logged and
 * dropped. One instance can be shared through the static accessor.
 */
package net.nordarel.agent.kafka;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.StartToPoll;
import net.nordarel.agent.watchdog.KafkaConsumerMonitor;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.log4j.Logger;

public class TopicListener {

    /**
     * Static holder filled by setInstance; null until then.
     */
    private static TopicListener instance = null;
    private final Logger log;
    private final String uuid;
    private final String areaName;
    private final String region;
    private final KafkaConsumerFactory consumerFactory;
    private final Measurements measurements;
    /**
     * Checked before each poll iteration and set by shutdown.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * A single-thread executor, so the tasks submitted to it run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService listenerThread;
    private final ExecutorService executor;
    private Consumer<StartToPoll> startPollingListener;
    private Consumer<BulkRequest> bulkQueriesTableListener;
    private Consumer<AgentCommand> remoteCommandListener;
    private Consumer<AgentQuery> remoteQueryListener;
    private final LongAdder incomingMsgCounter = new LongAdder();
    private final LongAdder incomingNullMsgCounter = new LongAdder();
    private final LongAdder startPollingMsgCounter = new LongAdder();
    private final LongAdder bulkQueryMsgCounter = new LongAdder();
    private final LongAdder remoteCommandMsgCounter = new LongAdder();
    private final LongAdder remoteQueryMsgCounter = new LongAdder();
    /**
     * Set to the construction time, then updated on each non-null record.
     */
    private long lastMessageTimeMs = 0L;


    public static TopicListener getInstance() {
        return instance;
    }

    public static void setInstance(TopicListener instance) {
        TopicListener.instance = instance;
    }

    public TopicListener(String uuid, String areaName, String region, KafkaConsumerFactory consumerFactory, Measurements measurements) {
        this.listenerThread = Executors.newSingleThreadExecutor();
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;
        this.consumerFactory = consumerFactory;
        this.measurements = measurements;
        // Keeps 32 core threads and allows up to 1000; the SynchronousQueue holds no tasks, so
        // each execute needs an idle or new thread. Past 1000 busy threads, execute throws
        // RejectedExecutionException, which the poll loop catches and logs, and the rest of that
        // batch is not sent to handlers.
        this.executor = new ThreadPoolExecutor(32, 1000, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
        this.lastMessageTimeMs = System.currentTimeMillis();
        log = LoggerFactory.getLogger(getClass().getName());
    }

    public void start() {
        // For region "eu", the name "agent.eu" is passed to Utils.topic with the area, and the
        // group id becomes "agent-eu", so listeners in one region share the topic's partitions.
        String topic = net.nordarel.agent.common.Utils.topic(areaName, "agent.{region}".replace("{region}", region));
        String groupId = "agent-" + region;
        // Keys are read as Long values, and values go through AgentDeserializer.
        KafkaConsumer<Long, Serializable> consumer = consumerFactory.make(groupId, LongDeserializer.class, AgentDeserializer.class);
        consumer.subscribe(Collections.singletonList(topic));
        // Registered with the watchdog consumer monitor under a fixed name.
        KafkaConsumerMonitor.getInstance().registerConsumer("topic_listener_consumer", consumer);
        log.info("Created consumer with groupId=" + groupId + ", topic=" + topic);

        // All eight tasks share one consumer and go to the single-thread executor, so each starts
        // only after the previous loop has exited.
        int numConsumers = 8;
        for (int i=0; i<numConsumers; i++) {
            listenerThread.submit(() -> topicListener(consumer));
        }
    }

    public long getIncomingMsgCounter() {
        return incomingMsgCounter.longValue();
    }

    public long getIncomingNullMsgCounter() {
        return incomingNullMsgCounter.longValue();
    }

    public long getBulkQueryMsgCounter() {
        return bulkQueryMsgCounter.longValue();
    }

    public long getRemoteCommandMsgCounter() {
        return remoteCommandMsgCounter.longValue();
    }

    public long getRemoteQueryMsgCounter() {
        return remoteQueryMsgCounter.longValue();
    }

    public long getLastMessageTimeMs() {
        return lastMessageTimeMs;
    }

    /**
     * Polls with a zero timeout, so each iteration returns at once with whatever records are
     * ready; every iteration, whether it succeeds or throws, ends with a synchronous offset
     * commit.
     */
    private void topicListener(KafkaConsumer<Long, Serializable> consumer) {
        while (!stop.get()) {
            try {
                ConsumerRecords<Long, Serializable> msg = consumer.poll(0L);
                if (net.nordarel.agent.common.Utils.getDebugLevel() > 2 && msg.count() > 0) {
                    log.info("--- received from Kafka: record_count="+msg.count());
                }
                for (ConsumerRecord<Long, Serializable> record : msg) {
                    incomingMsgCounter.increment();
                    Serializable value = record.value();
                    // Null values are counted and skipped, and they do not update the last message
                    // time.
                    if (value == null) {
                        incomingNullMsgCounter.increment();
                        continue;
                    }
                    lastMessageTimeMs = System.currentTimeMillis();
                    Class<? extends Serializable> aClass = value.getClass();
                    // Matching uses the exact class, so subclasses and any other types pass
                    // through every branch and are dropped without a log entry.
                    if (aClass.equals(StartToPoll.class)) {
                        startPollingMsgCounter.increment();
                        if (startPollingListener != null) {
                            startPollingListener.accept((StartToPoll) value);
                        } else {
                            log.error("StartPolling records listener not registered");
                        }
                    } else if (aClass.equals(BulkRequest.class)) {
                        bulkQueryMsgCounter.increment();
                        if (bulkQueriesTableListener != null) {
                            bulkQueriesTableListener.accept((BulkRequest) value);
                        } else {
                            log.error("BulkRequest records listener not registered");
                        }
                    } else if (aClass.equals(AgentCommand.class)) {
                        remoteCommandMsgCounter.increment();
                        if (remoteCommandListener != null) {
                            // The lambda captures this record's value, but it reads the listener
                            // field again when the task runs.
                            executor.execute(() -> remoteCommandListener.accept((AgentCommand) value));
                        } else {
                            log.error("Remote command listener not registered");
                        }
                    } else if (aClass.equals(AgentQuery.class)) {
                        remoteQueryMsgCounter.increment();
                        if (remoteQueryListener != null) {
                            executor.execute(() -> remoteQueryListener.accept((AgentQuery) value));
                        } else {
                            log.error("Remote query listener not registered");
                        }
                    }
                }
            } catch (InterruptException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Runs after every iteration, including those that threw, so the offsets of polled
                // records are committed whether or not the records were handled.
                consumer.commitSync();
            }
        }
    }

    /**
     * Sets the stop flag so the loop ends after its current iteration, then calls shutdownNow to
     * interrupt the pool and listener threads.
     */
    public void shutdown() {
        stop.set(true);
        executor.shutdownNow();
        listenerThread.shutdownNow();
    }

    /**
     * Can be called before or after start, because the loop reads the handler field again for each
     * record.
     */
    public void setBulkQueriesTableListener(Consumer<BulkRequest> listener) {
        this.bulkQueriesTableListener = listener;
    }

    public void setStartPollingListener(Consumer<StartToPoll> startPollingListener) {
        this.startPollingListener = startPollingListener;
    }

    public void setRemoteQueryListener(Consumer<AgentQuery> listener) {
        this.remoteQueryListener = listener;
    }

    public void setRemoteCommandListener(Consumer<AgentCommand> listener) {
        this.remoteCommandListener = listener;
    }

}
