/*
 * Creates Kafka consumers for one bootstrap address, with SSL settings taken from the home
 * directory and extra options from the "kafka.consumer" config section. Each consumer gets its own
 * client id, built from the uuid and a counter that every factory instance shares.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class KafkaConsumerFactory {

    /**
     * Static, so ids stay distinct across factory instances in the process, e.g. uuid "abc" yields
     * "abc-1", then "abc-2".
     */
    private static final AtomicInteger seq = new AtomicInteger(0);
    private final Logger log;
    private final String uuid;
    private final String home;
    private final String areaName;
    private final String connectString;

    public KafkaConsumerFactory(String uuid, String home, String areaName, String connectString) {
        this.uuid = uuid;
        this.home = home;
        this.areaName = areaName;
        this.connectString = connectString;
        log = LoggerFactory.getLogger(getClass().getName(), "kafka.log");
    }

    /**
     * The key and value deserializers are passed by class name, and Kafka creates the instances
     * from those names.
     */
    public <K, V> KafkaConsumer<K, V> make(String groupId, Class sk, Class<? extends Deserializer> sv) {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", connectString);
        props.setProperty("client.id", uuid + "-" + seq.incrementAndGet());
        props.setProperty("group.id", groupId);
        props.setProperty("key.deserializer", sk.getName());
        props.setProperty("value.deserializer", sv.getName());

        try {
            Utils.setSSLProperties(home, props);
        } catch (IOException e) {
            // A failure to load the SSL settings ends the whole process with status -1 instead of
            // returning to the caller.
            net.nordarel.agent.common.Utils.dualLogErr(log,"Can not initialize Kafka consumer: " + e);
            System.exit(-1);
        }

        // ConfigManager.load() is called on every make, after the fixed keys and SSL settings are
        // set.
        Config config = ConfigManager.load();
        net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.consumer");

        log.info("Creating KafkaConsumer with clientId=" + areaName
                + ", keys=" + sk + ", values=" + sv);

        return new KafkaConsumer<>(props);
    }

}
