/*
 * Turns a JSON object into a Measurements in two passes over its top-level fields. The first pass
 * reads the textual "uuid" and the "offLine" flag, because the Measurements object is built from
 * the uuid. The second pass turns each element of every other field into a measurable named after
 * that field. Each element carries a "component", a "type" tag and a "value", and getValue uses
 * the tag to build the Java value. Any failure is logged and returns null instead of throwing.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class MeasurementsJsonDeserializer implements Deserializer<Measurements>
{
    private final static ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public Measurements deserialize(String topic, byte[] data) {
        try {
            JsonNode tree = mapper.readTree(data);

            if (tree == null) {
                log.error("[1] Can not deserialize Measurements object");
                return null;
            }

            // uuid starts empty, so a missing field and an empty string both fail the check after
            // this loop.
            String                     uuid = "";
            boolean                    offLine = false;
            Iterator<Map.Entry<String, JsonNode>> iter = tree.fields();

            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> ent = iter.next();

                if (ent.getKey().equals("uuid")) {
                    JsonNode value = ent.getValue();

                    // A non-textual uuid, such as a number or an object, rejects the whole message
                    // instead of being coerced.
                    if (!value.isTextual()) {
                        log.error("[2] Can not deserialize Measurements object: field 'uuid' is not textual");
                        return null;
                    }

                    uuid = value.asText();

                } else if (ent.getKey().equals("offLine")) {
                    // Unlike uuid, offLine is coerced with asBoolean, so a value of the wrong type
                    // does not reject the message.
                    offLine = ent.getValue().asBoolean();
                }
            }

            if (uuid.isEmpty()) {
                log.error("[3] Can not deserialize Measurements object: field 'uuid' is missing");
                return null;
            }

            Measurements measurements = new Measurements(uuid);
            measurements.setOffline(offLine);

            // The second pass can only start once the uuid is known, because the measurables are
            // added to a Measurements built from it.
            iter = tree.fields();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> ent = iter.next();

                String name = ent.getKey();
                if (name.equals("uuid") || name.equals("offLine")) continue;

                JsonNode node = ent.getValue();
                for (JsonNode elem: node) {
                    // findValue searches the whole element subtree and returns the first match. An
                    // element with no "component" gets an empty string.
                    JsonNode compValue = elem.findValue("component");
                    String component = compValue != null ? compValue.asText() : "" ;

                    Object value = getValue(elem);
                    // The decoded value is captured by the lambda, so each measurable always
                    // supplies this fixed value.
                    measurements.add(new BaseMeasurable<>(name, component, () -> value ));
                }
            }

            return measurements;

        } catch (Exception e) {
            // This also catches a NullPointerException from getValue when an element has no "type"
            // field, which makes the whole message null.
            log.error("[4] Can not deserialize Measurements object: unknown exception: ", e);
            return null;
        }
    }

    /**
     * For example, {"component":"c","type":"Long","value":5} yields the Long 5. The tag "Null"
     * yields null whatever the value holds.
     */
    private Object getValue(JsonNode node) {
        JsonNode nodeValue = node.findValue("value");
        String type = node.findValue("type").asText();

        switch (type) {
            case "Integer" :
                return nodeValue.asInt();
            case "Long" :
                return nodeValue.asLong();
            case "Double" :
                return nodeValue.asDouble();
            case "Boolean" :
                return nodeValue.asBoolean();
            case "Null" :
                return null;
            case "String" :
                return nodeValue.asText();
        }

        // Any tag not listed above falls back to the value's text form.
        return nodeValue.asText();
    }

    @Override
    public void close() {
    }
}
