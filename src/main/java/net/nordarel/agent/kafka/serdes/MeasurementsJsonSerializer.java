/*
 * Writes a Measurements as compact JSON bytes by wrapping it in a MeasurementsSnapshot and letting
 * the shared mapper serialize the snapshot. A null input produces the JSON literal null. A failure
 * while creating the generator or writing is logged and returns an empty array. Each call makes
 * its own buffer and generator, so calls share only the mapper.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.MeasurementsSnapshot;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class MeasurementsJsonSerializer implements Serializer<Measurements>
{
    private final static ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    /**
     * This single zero-length array is returned for every failure.
     */
    private final static byte[] EMPTY_BYTES = new byte[0];

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, Measurements measurements) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        JsonGenerator         generator;

        try {
            generator = mapper.getFactory().createGenerator(bas);
            // This writes NaN and infinite numbers as quoted strings, so the output stays valid
            // JSON.
            generator.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, true);

        } catch (IOException e) {
            log.error(e);
            return EMPTY_BYTES;
        }

        try {
            bas.reset();

            if (measurements == null) {
                generator.writeNull();
                generator.flush();
                bas.flush();
                return bas.toByteArray();
            }
            MeasurementsSnapshot snapshot = new MeasurementsSnapshot(measurements);
            generator.writeObject(snapshot);
            // The generator buffers its output, so it must be flushed before the stream's bytes
            // are copied out.
            generator.flush();
            bas.flush();
            return bas.toByteArray();

        } catch (Throwable e) {
            log.error("", e);
        }

        return EMPTY_BYTES;
    }

    private void writeMeasurable(JsonGenerator generator, Object[] kv) {
        try {
            String component = (String) kv[0];
            Object value = kv[1];

            generator.writeStartObject();
            generator.writeStringField("component", component);
            generator.writeStringField("type", value != null ? value.getClass().getSimpleName() : "Null");
            generator.writeObjectField("value", value);
            generator.writeEndObject();

        } catch (IOException e) {
            log.error("", e);
        }
    }

    @Override
    public void close() {
    }
}
