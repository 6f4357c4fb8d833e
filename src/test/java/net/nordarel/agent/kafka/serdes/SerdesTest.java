/*
 * Round-trips values through the agent's serdes. An AgentResponse with SNMP4J variables goes
 * through NsgAgentSerdes and a plain bean through the NsgJson pair. Measurements go through their
 * own JSON pair, covering value types, repeated names and malformed input.
 */
package net.nordarel.agent.kafka.serdes;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordarel.agent.kafka.serdes.impl.NsgJsonDeserializer;
import net.nordarel.agent.kafka.serdes.impl.NsgJsonSerializer;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.AgentResponse;

import org.apache.kafka.common.serialization.Serde;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerdesTest {

    @Test
    void agentMessageRoundTripsWithSnmpValues() {
        AgentResponse response = AgentResponse.makeEndOfCycleResponse();
        response.setDevId(7);
        // 123456789012 is beyond int range, so a 64-bit counter must survive whole.
        response.put("7:ifInOctets:1", new Counter64(123456789012L));
        response.put("7:sysName:0", new OctetString("vm"));
        Serde<AgentResponse> serde = NsgAgentSerdes.serdeFrom(AgentResponse.class);
        AgentResponse back = serde.deserializer().deserialize("t", serde.serializer().serialize("t", response));
        assertEquals(response.toString(), back.toString());
        assertEquals(AgentResponse.Role.EOC, back.getRole());
    }

    /**
     * Static, with public fields, so it can be made and filled without a SerdesTest instance or
     * setters.
     */
    public static class Bean {
        public String name;
        public OID oid;
    }

    @Test
    void jsonSerdeRoundTripsBean() {
        Bean bean = new Bean();
        bean.name = "x";
        bean.oid = new OID("1.3.6.1.2.1.1.5.0");
        byte[] json = new NsgJsonSerializer<Bean>().serialize("t", bean);
        // The OID is written as its dotted string, and the fields keep their declaration order.
        assertEquals("{\"name\":\"x\",\"oid\":\"1.3.6.1.2.1.1.5.0\"}", new String(json, StandardCharsets.UTF_8));
        Bean back = new NsgJsonDeserializer<Bean>(Bean.class).deserialize("t", json);
        assertEquals(bean.oid, back.oid);
    }

    @Test
    void measurementsRoundTripWithTypes() {
        Map<String, Object> values = new LinkedHashMap<>();
        // An Integer and a Long of equal value are not equal, so the assertions below also check
        // that each type comes back as it went in.
        values.put("int", 1);
        values.put("long", 2L);
        values.put("double", 2.5);
        values.put("bool", true);
        values.put("string", "s");
        values.put("null", null);
        Measurements m = new Measurements("u-1");
        m.setOffline(true);
        values.forEach((k, v) -> m.add(new BaseMeasurable<>(k, "c", () -> v)));
        // A second int measurable with another component, added last. Because measurables of one
        // name come back together, it returns at index 1, after int/c and before long.
        m.add(new BaseMeasurable<>("int", "c2", () -> 3));

        Measurements back = new MeasurementsJsonDeserializer().deserialize("t", new MeasurementsJsonSerializer().serialize("t", m));
        assertEquals("u-1", back.getUuid());
        assertTrue(back.isOffline());
        assertEquals(m.getMeasurables().size(), back.getMeasurables().size());
        // measurables of one name come back together, in the order they were added
        for (BaseMeasurable<?> b : back.getMeasurables()) {
            // c2 must give 3; every other measurable gives the value stored under its name, null
            // included.
            assertEquals(b.getComponent().equals("c2") ? 3 : values.get(b.getName()), b.getValue(), b.getName());
        }
        assertEquals("c2", back.getMeasurables().get(1).getComponent());
    }

    @Test
    void malformedMeasurementsGiveNull() {
        MeasurementsJsonDeserializer d = new MeasurementsJsonDeserializer();
        // A uuid of the wrong type, no uuid at all, and broken JSON each give null rather than an
        // exception.
        for (String json : new String[] {"{\"uuid\":5}", "{\"offLine\":true}", "{not json"}) {
            assertNull(d.deserialize("t", json.getBytes(StandardCharsets.UTF_8)), json);
        }
    }
}
