/*
 * Turns record bytes back into an object with ObjectInputStream and checks it against the expected
 * type. The no-argument constructor lets Kafka create the deserializer from its class name.
 */
package net.nordarel.agent.kafka.serdes.impl;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

/**
 * Reads an agent message written by AgentSerializer. Built by Kafka from its class name it
 * accepts any Serializable; given a type it accepts only that type.
 */
public class AgentDeserializer<T extends Serializable> implements Deserializer<T> {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final Class<? extends Serializable> type;

    public AgentDeserializer() {
        this(Serializable.class);
    }

    public AgentDeserializer(Class<? extends Serializable> type) {
        this.type = type;
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(String topic, byte[] data) {
        // A null value, such as a tombstone record, stays null and nothing is read.
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // type.cast throws ClassCastException on a mismatch. The catch turns that into null,
            // as it does for corrupt bytes or an unknown class.
            return (T) type.cast(in.readObject());
        } catch (Exception e) {
            log.error("Can not deserialize object of type " + type.getName() + " : " + e);
            // Errors are logged and return null instead of throwing, so the consumer sees a null
            // value rather than failing on the record.
            return null;
        }
    }

    @Override
    public void close() {
    }
}
