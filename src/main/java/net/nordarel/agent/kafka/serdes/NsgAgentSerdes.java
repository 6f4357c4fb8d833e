/*
 * Supplies Kafka serdes and serializer and deserializer classes for the agent's Serializable
 * types. The public methods are all backed by the binary AgentSerializer and AgentDeserializer
 * pair.
 */
package net.nordarel.agent.kafka.serdes;

import java.io.Serializable;

import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.impl.AgentSerializer;
import net.nordarel.agent.kafka.serdes.impl.NsgJsonDeserializer;
import net.nordarel.agent.kafka.serdes.impl.NsgJsonSerializer;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;

public class NsgAgentSerdes
{
    private static <T extends Serializable> Serde<T> json(Class<T> type) {
        return Serdes.serdeFrom(new NsgJsonSerializer(), new NsgJsonDeserializer(type));
    }

    /**
     * The target class goes to the deserializer. The serializer is created without it.
     */
    private static <T extends Serializable> Serde<T> binary(Class<T> type) {
        return Serdes.serdeFrom(new AgentSerializer(), new AgentDeserializer(type));
    }

    /**
     * Always returns the binary serde. json is reachable only inside this class.
     */
    public static <T extends Serializable> Serde<T> serdeFrom(Class<T> type) {
        return binary(type);
    }

    /**
     * Returns a class rather than an instance, for settings that take a serializer class.
     */
    public static <T extends Serializer> Class<? extends Serializer> serializer() {
        return AgentSerializer.class;
    }

    /**
     * This is the counterpart of serializer(): it returns the deserializer class of the binary
     * pair.
     */
    public static <T extends Deserializer> Class<? extends Deserializer> deserializer() {
        return AgentDeserializer.class;
    }

    /**
     * Gives the fully qualified name of the class returned by serializer().
     */
    public static String serializerClassName() {
        return serializer().getName();
    }
}
