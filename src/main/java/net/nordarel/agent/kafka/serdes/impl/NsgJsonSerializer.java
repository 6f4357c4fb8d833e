/*
 * Writes any object as compact JSON through one shared, unindented ObjectMapper.
 */
package net.nordarel.agent.kafka.serdes.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

/**
 * Jackson-based serializer, the twin of NsgJsonDeserializer.
 */
public class NsgJsonSerializer<T> implements Serializer<T>
{
    /**
     * Static and shared by all instances; Jackson's ObjectMapper can be used from many threads
     * once it is configured.
     */
    private final static ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, T data) {
        // Errors are logged and return null instead of throwing.
        try {
            return mapper.writeValueAsBytes(data);
        } catch (Exception e) {
            log.error("Error trying to serialize object of type " + data.getClass().getName() + " : " + e);
            return null;
        }
    }

    @Override
    public void close() {
    }
}
