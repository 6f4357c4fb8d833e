/*
 * Keeps one shared registry of producers by name and feeds it to KafkaMonitor: getNames gives the
 * registered names and getMetrics a producer's live metrics map, while run hands execute the JMX
 * pattern for producer metrics and the four metric names to report.
 */
package net.nordarel.agent.watchdog;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.kafka.KafkaMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;

/**
 * Logs the send metrics of the registered Kafka producers.
 */
public class KafkaProducersMonitor extends KafkaMonitor {
    private static final KafkaProducersMonitor instance = new KafkaProducersMonitor();

    /**
     * Concurrent and sorted by name; registering a name again replaces its producer, and a null
     * name or producer throws NullPointerException.
     */
    private final Map<String, KafkaProducer<?, ?>> producers = new ConcurrentSkipListMap<>();

    public static KafkaProducersMonitor getInstance() {
        return instance;
    }

    public void registerProducer(String name, KafkaProducer<?, ?> producer) {
        producers.put(name, producer);
    }

    @Override
    protected Collection<String> getNames() {
        return producers.keySet();
    }

    @Override
    protected Map<MetricName, ? extends Metric> getMetrics(String name) {
        return producers.get(name).metrics();
    }

    @Override
    public void run() {
        execute("producer", scan("kafka.producer:type=producer-metrics,client-id=*"), true,
                "record-send-total", "record-error-total", "request-latency-avg", "outgoing-byte-total");
    }
}
