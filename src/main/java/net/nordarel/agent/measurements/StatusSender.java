/*
 * Publishes the shared Measurements object to this area's "nsg-status" Kafka topic. The
 * constructor builds a JSON-valued producer, registers it with the Kafka producer monitor and
 * starts a single-thread scheduler that calls send every 5 seconds. shutdown stops that scheduler,
 * marks the measurements offline, sends one last record on the caller's thread and then closes the
 * producer, so that final send is the producer's last use.
 */
package net.nordarel.agent.measurements;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonSerializer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

public class StatusSender {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final String areaName;
    private final Measurements measurements;
    /**
     * Long keys and JSON-serialized Measurements values, chosen by the serializer classes passed
     * to the factory.
     */
    private final KafkaProducer<Long, Measurements> producer;
    private final ScheduledExecutorService executor;

    public StatusSender(String area, Measurements measurements, KafkaProducerFactory producerFactory) {
        this.areaName = area;
        this.measurements = measurements;
        this.producer = producerFactory.make(LongSerializer.class, MeasurementsJsonSerializer.class);
        KafkaProducersMonitor.getInstance().registerProducer("nsg-status", producer);
        log.info("Created Kafka producer for Measurements");
        this.executor = Executors.newScheduledThreadPool(1);
        // The first run is 5 s after construction, then every 5 s; a fixed-rate task never
        // overlaps itself on this single-thread pool, but a direct send() from another thread can
        // still run alongside it.
        executor.scheduleAtFixedRate(this::send, 5, 5, TimeUnit.SECONDS);
    }

    public void shutdown() {
        log.info("Shutting down StatusSender, de-registering this agent");
        // The scheduler is stopped first, so no periodic send runs on the closed producer.
        executor.shutdownNow();
        // Changed before the final send below, so the last record published reflects the offline
        // state.
        measurements.setOffline(true);
        send();
        // KafkaProducer.close waits for sends already handed to the producer, including the one
        // just above.
        producer.close();
    }

    public void send() {
        String topic = Utils.topic(areaName, "nsg-status");
        // The key is the send time in epoch milliseconds and no partition is given, so the
        // partitioner picks one from that key; the value is the same mutable Measurements instance
        // every time, serialized inside producer.send.
        ProducerRecord<Long, Measurements> record = new ProducerRecord<>(topic, System.currentTimeMillis(), measurements);
        if (Utils.getDebugLevel() > 2) {
            log.info("Sending status record " + record);
        }
        // Asynchronous; the delivery outcome is reported to KafkaProducerFactory.onCompletion.
        producer.send(record, KafkaProducerFactory::onCompletion);
    }
}
