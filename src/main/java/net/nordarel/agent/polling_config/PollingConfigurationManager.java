/*
 * Builds a name-to-configuration map once, in the constructor, and answers lookups from it
 * afterwards. A lookup of a name that is not there fails with PollingConfigError instead of
 * returning null.
 */
package net.nordarel.agent.polling_config;

import com.typesafe.config.Config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named polling configurations of the agent config's polling_configurations list.
 */
public class PollingConfigurationManager {
    private final Map<String, PollingConfiguration> configurations = new LinkedHashMap<>();

    public PollingConfigurationManager(Config config) {
        // Without a polling_configurations list the manager stays empty and every getByName
        // throws.
        if (config.hasPath("polling_configurations")) {
            for (Config c : config.getConfigList("polling_configurations")) {
                PollingConfiguration pc = PollingConfiguration.fromConfig(c);
                // A repeated name replaces the earlier entry but keeps the earlier entry's
                // position in the map's order.
                configurations.put(pc.getName(), pc);
            }
        }
    }

    public PollingConfiguration getByName(String name) throws PollingConfigError {
        PollingConfiguration pc = configurations.get(name);
        if (pc == null) {
            throw new PollingConfigError("Unknown polling configuration '" + name + "'");
        }
        return pc;
    }

    public Collection<PollingConfiguration> getPollingConfigurations() {
        return configurations.values();
    }

    /**
     * Empty credentials: RealSnmpQueryManager answers them with an empty simulated response.
     */
    public static PollingConfiguration makeNoPollingConfig() {
        return new PollingConfiguration("no-polling-config", 2, "", "", "", "", "", "");
    }
}
