/*
 * Writes an snmp4j OID as a JSON string holding its toString form, the counterpart of
 * OIDDeserializer. The two protected constructors only forward their arguments to the matching
 * StdSerializer constructors.
 */
package net.nordarel.agent.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.snmp4j.smi.OID;

public class OIDSerializer extends StdSerializer<OID> {

    OIDSerializer(Class<OID>  t) {
        super(t);
    }

    protected OIDSerializer(JavaType type) {
        super(type);
    }

    protected OIDSerializer(Class<?> t, boolean dummy) {
        super(t, dummy);
    }

    @Override
    public void serialize(OID value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
        jgen.writeString(value.toString());
    }
}
