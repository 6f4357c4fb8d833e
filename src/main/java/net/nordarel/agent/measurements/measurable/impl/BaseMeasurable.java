/*
 * Pairs a name and a component with a Supplier, so the value is computed on each getValue call
 * instead of being stored; a supplier such as devicePollers::size reports the current size in
 * every snapshot.
 */
package net.nordarel.agent.measurements.measurable.impl;

import java.util.function.Supplier;

/**
 * A named value of a component, read from its supplier each time it is asked for.
 */
public class BaseMeasurable<T> {
    private final String name;
    private final String component;
    private final Supplier<T> value;

    public BaseMeasurable(String name, String component, Supplier<T> value) {
        this.name = name;
        this.component = component;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getComponent() {
        return component;
    }

    public T getValue() {
        // No caching: an exception thrown by the supplier reaches the caller.
        return value.get();
    }
}
