/*
 * Creates Kafka producers for one bootstrap address, applying SSL settings from the home directory
 * and extra options from the "kafka.producer" config section. Client ids join the uuid to a
 * counter shared by the whole process. A static callback logs failed sends, and start and shutdown
 * do nothing.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class KafkaProducerFactory {
    private static final Logger log =LoggerFactory.getLogger(KafkaProducerFactory.class.getName());

    /**
     * Also advanced by getSeq, so a number taken there is never used as a client id suffix by
     * make.
     */
    private static final AtomicInteger seq = new AtomicInteger(0);

    private final String uuid;
    private final String home;
    private final String areaName;
    private final String connectString;

    public KafkaProducerFactory(String uuid, String home, String areaName, String connectString) {
        this.uuid = uuid;
        this.home = home;
        this.areaName = areaName;
        this.connectString = connectString;

    }

    public void start() {
    }

    /**
     * Each call uses up a number: if getSeq returns 5, the next make uses suffix 6.
     */
    public static int getSeq() {
        return seq.incrementAndGet();
    }

    /**
     * The serializers are passed by class name, and Kafka creates the instances from those names.
     */
    public <K, V> KafkaProducer<K, V> make(Class sk, Class<? extends Serializer> sv) {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", connectString);
        props.setProperty("client.id", uuid + "-" + seq.incrementAndGet());
        props.setProperty("key.serializer", sk.getName());
        props.setProperty("value.serializer", sv.getName());

        try {
            Utils.setSSLProperties(home, props);
        } catch (IOException e) {
            // A failure to load the SSL settings ends the process with status -1.
            net.nordarel.agent.common.Utils.dualLogErr(log,"Can not initialize Kafka consumer: " + e);
            System.exit(-1);
        }

        Config config = ConfigManager.load();
        net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.producer");

        log.info("Creating KafkaProducer with clientId=" + areaName
                + ", keys=" + sk + ", values=" + sv);

        return new KafkaProducer<>(props);
    }

    /**
     * Has the shape of Kafka's send Callback: it does nothing on success, and it logs the topic
     * only when metadata is present.
     */
    public static void onCompletion(RecordMetadata metadata, Exception exception) {
        if (exception != null) {
            if (metadata != null) {
                log.error("Producer error, topic=" + metadata.topic(), exception);
            }
            else {
                log.error("Producer error: ", exception);
            }
        }
    }

    public void shutdown() {

    }
}
