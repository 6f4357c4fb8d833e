/*
 * Reads config/agent.conf, relative to the working directory, into one PollingConfigurationManager
 * and checks that asking it for a name it lacks throws PollingConfigError.
 */
package net.nordarel.agent.snmp.collector;

import com.typesafe.config.ConfigFactory;

import java.io.File;

import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfigurationManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The polling configurations of the example config.
 */
class SnmpCollectorTest {
    private static final PollingConfigurationManager configs =
            new PollingConfigurationManager(ConfigFactory.parseFile(new File("config/agent.conf")));

    @Test
    void unknownNameIsAnError() {
        assertThrows(PollingConfigError.class, () -> configs.getByName("no-such"));
    }
}
