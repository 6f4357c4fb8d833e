/*
 * Reads every measurable's supplier once in the constructor and keeps the values in an
 * insertion-ordered map. @JsonValue makes that map the whole JSON form of the snapshot.
 */
package net.nordarel.agent.measurements;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

/**
 * The values of a Measurements object at the moment the snapshot is made, in the JSON form that
 * MeasurementsJsonDeserializer reads: {"uuid":..., "offLine":..., "name":[{"component":...,
 * "type":..., "value":...}, ...]}.
 */
public class MeasurementsSnapshot {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public MeasurementsSnapshot(Measurements measurements) {
        fields.put("uuid", measurements.getUuid());
        fields.put("offLine", measurements.isOffline());
        for (BaseMeasurable<?> m : measurements.getMeasurables()) {
            Object value = m.getValue();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("component", m.getComponent());
            // type is the value's simple class name, such as Integer for a count, or "Null" when
            // the supplier returns null.
            entry.put("type", value != null ? value.getClass().getSimpleName() : "Null");
            entry.put("value", value);
            @SuppressWarnings("unchecked")
            List<Object> entries = (List<Object>) fields.computeIfAbsent(m.getName(), k -> new ArrayList<>());
            entries.add(entry);
        }
    }

    @JsonValue
    public Map<String, Object> getFields() {
        return fields;
    }
}
