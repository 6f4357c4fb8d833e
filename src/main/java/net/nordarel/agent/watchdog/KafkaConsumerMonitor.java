/*
 * One shared instance keeps the consumers registered by name and supplies their names and metrics
 * to KafkaMonitor. Its run logs the fetch-manager group for four metrics.
 */
package net.nordarel.agent.watchdog;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.kafka.KafkaMonitor;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;

/**
 * Logs the fetch metrics of the registered Kafka consumers.
 */
public class KafkaConsumerMonitor extends KafkaMonitor {
    private static final KafkaConsumerMonitor instance = new KafkaConsumerMonitor();

    /**
     * A ConcurrentSkipListMap allows registration while run reads the map and keeps names sorted;
     * registering a name again replaces its consumer.
     */
    private final Map<String, KafkaConsumer<?, ?>> consumers = new ConcurrentSkipListMap<>();

    public static KafkaConsumerMonitor getInstance() {
        return instance;
    }

    public void registerConsumer(String name, KafkaConsumer<?, ?> consumer) {
        consumers.put(name, consumer);
    }

    @Override
    protected Collection<String> getNames() {
        return consumers.keySet();
    }

    @Override
    protected Map<MetricName, ? extends Metric> getMetrics(String name) {
        return consumers.get(name).metrics();
    }

    @Override
    public void run() {
        execute("consumer", scan("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*"), true,
                "records-consumed-total", "bytes-consumed-total", "fetch-total", "records-lag-max");
    }
}
