/*
 * Reads an snmp4j OID from a JSON string by passing the text to the OID string constructor, so
 * that constructor decides how malformed text is handled.
 */
package net.nordarel.agent.json;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;

import java.io.IOException;

import org.snmp4j.smi.OID;

public class OIDDeserializer extends FromStringDeserializer<OID> {
    OIDDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    protected OID _deserialize(String value, DeserializationContext ctxt) throws IOException {
        return new OID(value);
    }
}
