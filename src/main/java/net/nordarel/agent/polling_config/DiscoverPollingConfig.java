/*
 * Picks, for one device address, the first SNMP polling configuration that gets a usable answer to
 * a sysObjectID GET, and remembers that configuration's name per address. Both public entry points
 * build a candidate list and hand it to discoverConfiguration. That method orders the candidates
 * by version, puts the last working one first, and probes them one at a time through
 * tryConfiguration. Each probe builds an SnmpCollector with the configured timeout and retries in
 * usePollingConfig, then sends one test query in trySnmp. The per-address cache is the only state
 * kept between calls, and it is shared by all callers of one instance.
 */
package net.nordarel.agent.polling_config;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DiscoverPollingConfig {
    private final Logger log;

    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    // address -> name of the last polling configuration that worked for it
    private final Map<String, String> workingPollingConfigurationNames = new ConcurrentSkipListMap<>();

    /**
     * The timeout and retry count are applied to each probe collector built in usePollingConfig.
     */
    private final long snmpTimeoutMs;
    private final int snmpRetries;

    public DiscoverPollingConfig(SnmpQueryManager snmp,
                                 PollingConfigurationManager pollingConfigurationManager,
                                 long snmpTimeoutMs, int snmpRetries) {
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.snmpTimeoutMs = snmpTimeoutMs;
        this.snmpRetries = snmpRetries;

        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    /**
     * Looks up each named configuration and silently drops names that fail with
     * PollingConfigError. A list of only unknown names therefore leaves no candidates, and the
     * result is null unless a cached name for the address still resolves.
     */
    @Nullable
    public PollingConfigStub discoverPollingConfig(String address, List<String> pollingConfigurations) {
        List<PollingConfiguration> configurations = Lists.newArrayList();
        for (String name : pollingConfigurations) { //only properly configured polling configurations should pass
            try {
                if (name.equalsIgnoreCase(address)) { // skip the configuration named after the address itself
                    continue;
                }
                PollingConfiguration pc = pollingConfigurationManager.getByName(name);
                configurations.add(pc);
            } catch (PollingConfigError e) {
                // continue
            }
        }
        return discoverConfiguration(address, configurations);
    }

    /**
     * Uses every configuration the manager knows, copied into a new list because
     * discoverConfiguration sorts and edits the list in place.
     */
    @Nullable
    public PollingConfigStub discoverPollingConfig(String address) {
        return discoverConfiguration(address, Lists.newArrayList(pollingConfigurationManager.getPollingConfigurations()));
    }

    @Nullable
    private PollingConfigStub discoverConfiguration(String address, List<PollingConfiguration> configurations) {
        // Highest version first: versions 1, 3, 2 are tried as 3, 2, 1.
        configurations.sort((o1, o2) -> Integer.compare(o2.getVersion(), o1.getVersion()));
        log.info(Utils.logPrefix(address, "trying to find working polling configuration out of " + configurations.stream()
                                                 .map(PollingConfiguration::getName)
                                                 .collect(Collectors.toList())));

        // A name that worked before for this address moves to the front, ahead of the version
        // order. Removing it from the list first keeps it from being probed twice. If the cached
        // name no longer resolves, the error is ignored and the remaining sorted candidates are
        // used.
        if (workingPollingConfigurationNames.containsKey(address)) {
            String cachedName = workingPollingConfigurationNames.get(address);
            try {
                configurations.removeIf(config -> config.getName().equals(cachedName));
                PollingConfiguration pc = pollingConfigurationManager.getByName(cachedName);
                configurations.add(0, pc); // highest priority
            } catch (PollingConfigError e) {
                // continue
            }
        }

        // The stream is lazy, so findFirst stops at the first configuration that answers and later
        // candidates send no query. A null from tryConfiguration marks a failed probe.
        Optional<PollingConfigStub> workingOne = configurations.stream()
                                                     .map(config -> tryConfiguration(address, config.getName()))
                                                     .filter(Objects::nonNull)
                                                     .findFirst();
        // On failure null is returned, and any earlier cache entry for the address is kept as it
        // was.
        if (!workingOne.isPresent()) {
            log.warn(Utils.logPrefix(address, "Could not find working polling configuration for this device. Tried: " + configurations));
            return null;
        }

        // Caches the name taken from the stub, which is the name of the configuration the
        // collector actually used.
        workingPollingConfigurationNames.put(address, workingOne.get().getName());

        return workingOne.get();
    }

    /**
     * Returns a stub only when the test query succeeds. The stub's name and version come from the
     * collector's configuration rather than from the name passed in, and its type is always
     * "snmp".
     */
    @Nullable
    private PollingConfigStub tryConfiguration(String address, String name) {
        SnmpCollector snmpCollector = usePollingConfig(address, name);
        if (trySnmp(snmpCollector)) {
            log.info(Utils.logPrefix(address, "Using snmp polling configuration: address=" + address + "; '" + name + "'"));
            PollingConfiguration pc = snmpCollector.getPollingConfiguration();
            PollingConfigStub stub = new PollingConfigStub();
            stub.setName(pc.getName());
            stub.setType("snmp");
            stub.setVersion(pc.getVersion());
            return stub;
        }
        return null;
    }

    /**
     * If the lookup or the collector setup throws, the message is logged and a collector on
     * PollingConfigurationManager.makeNoPollingConfig() is returned instead, so the caller always
     * gets a collector. In that fallback the timeout and retries are not set.
     */
    private SnmpCollector usePollingConfig(String address, String pcName) {
        log.info(Utils.logPrefix(address, "Trying polling configuration '" + pcName + "'" +
            ", timeout=" + snmpTimeoutMs + " retries=" + snmpRetries));
        PollingConfiguration pc = null;
        SnmpCollector collector;
        try {
            pc = pollingConfigurationManager.getByName(pcName);
            collector = new SnmpCollector(snmp, address, pc);
            collector.setRetries(snmpRetries);
            collector.setTimeout(snmpTimeoutMs);
        } catch (Exception e) {
            log.error(e.getMessage());
            collector = new SnmpCollector(snmp, address, PollingConfigurationManager.makeNoPollingConfig());
        }
        return collector;
    }

    /**
     * Sends one GET for the standard sysObjectID scalar and reports success only when a real value
     * comes back. A missing binding, the SnmpQueryManager.timeout marker, or a value accepted by
     * Utils.isNull each count as failure. The stopwatch puts the elapsed time into each log line.
     */
    private boolean trySnmp(SnmpCollector snmpCollector) {
        Stopwatch sw = Stopwatch.createStarted();
        OID sysObjectID = new OID(".1.3.6.1.2.1.1.2.0");
        Target target = snmpCollector.getTarget();
        // The target may be null, and the text "null" still gives the log prefix a name.
        String targetName = target != null ? target.getAddress().toString() : "null";
        log.info(Utils.logPrefix(targetName, "Sending test query for " + sysObjectID + " to " + target) );

        Map<OID, Variable> res = snmpCollector.execute(new GetQuery(sysObjectID));

        Variable var = res.get(sysObjectID);
        if (var == null) {
            log.warn(Utils.logPrefix(targetName, "Received null response in " + sw));
            return false;
        }
        // Tested before the general null check so that timeouts are logged with their own message.
        if (var.equals(SnmpQueryManager.timeout)) {
            log.warn(Utils.logPrefix(targetName, "Query has timed out in " + sw));
            return false;
        }
        if (Utils.isNull(var)) {
            log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
            return false;
        }
        log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
        return true;
    }
}
