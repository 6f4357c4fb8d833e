/*
 * Builds and caches two Jackson ObjectMappers, one with indented output and one without, both set
 * up by one shared routine. Both mappers accept unknown properties and property-less beans, write
 * null map keys as the field name "null", and carry a module that turns snmp4j OID values into
 * JSON strings and back. Each mapper is created on its first request, and later calls return that
 * same instance.
 */
package net.nordarel.agent.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.snmp4j.smi.OID;

public class JsonObjectMapperFactory {
    /**
     * Cached instances, each null until its accessor is first called.
     */
    private static ObjectMapper indentedMapper   = null;
    private static ObjectMapper unindentedMapper = null;

    // Null key serializer: writes null map keys as the field name "null"
    public static class NullSerializer extends JsonSerializer<Object> {
        @Override
        public void serialize(Object pojo, JsonGenerator jgen, SerializerProvider sProvider)
                throws IOException, JsonProcessingException {
            jgen.writeFieldName("null");
        }
    }

    /**
     * Returns the cached indented mapper, creating it and enabling indentation on the first call
     * only.
     */
    public static ObjectMapper createMapper() {

        if (indentedMapper == null) {
            indentedMapper = actuallyCreateMapper();
            indentedMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }

        // Runs on every call, not only at creation, so the shared instance is set back to no
        // flush-after-write each time it is handed out.
        indentedMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);

        return indentedMapper;
    }

    /**
     * Same lazy caching as createMapper, but the mapper keeps the default unindented output.
     */
    public static ObjectMapper createUnIndentedMapper() {

        if (unindentedMapper == null) {
            unindentedMapper = actuallyCreateMapper();
        }
        unindentedMapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);

        return unindentedMapper;
    }

    /**
     * Builds a new mapper with the shared settings; indentation is left to the caller.
     */
    private static ObjectMapper actuallyCreateMapper() {

        //------------------------------------------------------------------------------
        // Construct and configure Jackson ObjectMapper
        //------------------------------------------------------------------------------
        ObjectMapper mapper = new ObjectMapper();

        // The following handles serialization of null map keys.
        mapper.getSerializerProvider().setNullKeySerializer(new NullSerializer());

        // Do not fail when serializing beans that have no properties
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // Do not fail on unknown properties when deserializing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Registers the OID serializer and deserializer so that an OID is written as its string
        // form and read back from one.
        SimpleModule module = new SimpleModule();
        module.addSerializer(OID.class, new OIDSerializer(OID.class));
        module.addDeserializer(OID.class, new OIDDeserializer(OID.class));

        mapper.registerModule(module);

        return mapper;
    }
}
