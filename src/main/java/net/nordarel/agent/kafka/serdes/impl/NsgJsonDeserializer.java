/*
 * Deserializes JSON bytes into an instance of the class given at construction, using a mapper
 * shared by all instances. A failure is logged with the target class name and returns null instead
 * of throwing.
 */
package net.nordarel.agent.kafka.serdes.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class NsgJsonDeserializer<T> implements Deserializer<T>
{
    private final static ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Logger log;

    /**
     * The mapper builds an instance of this raw class. The cast to T is unchecked, so T must match
     * this class.
     */
    private final Class klass;

    public NsgJsonDeserializer(Class klass) {
        this.klass = klass;
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public T deserialize(String topic, byte[] data) {
        try {
            return (T) mapper.readValue(data, klass);
        } catch (Exception e) {
            // Only the exception's string form is logged, without its stack trace.
            log.error("Error trying to deserialize object of type " + klass.getName() + " : " + e);
            return null;
        }
    }

    @Override
    public void close() {
    }
}
