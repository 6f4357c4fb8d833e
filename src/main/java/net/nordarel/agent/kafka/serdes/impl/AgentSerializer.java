/*
 * Serializes with ObjectOutputStream into an in-memory buffer. The reading side therefore needs
 * the same classes with compatible serialVersionUIDs.
 */
package net.nordarel.agent.kafka.serdes.impl;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

/**
 * Writes an agent message in Java's binary serialization form.
 */
public class AgentSerializer<T extends Serializable> implements Serializer<T> {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, T data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // The stream is closed before toByteArray runs, which flushes its buffered bytes into bas.
        try (ObjectOutputStream out = new ObjectOutputStream(bas)) {
            out.writeObject(data);
        } catch (Exception e) {
            log.error("Can not serialize object of type " + data.getClass().getName(), e);
            // A failure, such as a non-serializable field, is logged and returns null, the same
            // result as a null input.
            return null;
        }
        return bas.toByteArray();
    }

    @Override
    public void close() {
    }
}
