/*
 * Serializable holder filled through setters; only the name can be read back, and toString shows
 * all three fields.
 */
package net.nordarel.agent.polling_config;

import java.io.Serializable;

/**
 * What a discovery answer tells of the polling configuration that works: its name, type and version.
 */
public class PollingConfigStub implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The fields are null or 0 until their setters are called, since no constructor sets them.
     */
    private String name;
    private String type;
    private int version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "PollingConfigStub{name=" + name + ", type=" + type + ", version=" + version + '}';
    }
}
