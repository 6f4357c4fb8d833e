package net.nordarel.agent.snmp.collector;

import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.Map;

import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Against snmpd on 127.0.0.1 with the credentials of the example config.
 */
class SnmpCollectorTest {
    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    private static final PollingConfigurationManager configs =
            new PollingConfigurationManager(ConfigFactory.parseFile(new File("config/agent.conf")));
    private static final RealSnmpQueryManager snmp = new RealSnmpQueryManager();

    @BeforeAll
    static void start() throws Exception {
        snmp.start();
    }

    @AfterAll
    static void stop() {
        snmp.shutdown();
    }

    private static Variable sysObjectId(PollingConfiguration pc) {
        SnmpCollector collector = new SnmpCollector(snmp, "127.0.0.1", pc);
        collector.setTimeout(500);
        collector.setRetries(0);
        Map<OID, Variable> result = collector.execute(new GetQuery(SYS_OBJECT_ID));
        return result.get(SYS_OBJECT_ID);
    }

    @Test
    void communityReadsSysObjectId() throws Exception {
        assertEquals("1.3.6.1.4.1.8072.3.2.10", sysObjectId(configs.getByName("public-v2c")).toString());
    }

    @Test
    void v3UserReadsSysObjectId() throws Exception {
        assertEquals("1.3.6.1.4.1.8072.3.2.10", sysObjectId(configs.getByName("nsgv3")).toString());
    }

    @Test
    void wrongCommunityTimesOut() {
        PollingConfiguration wrong = new PollingConfigurationManager(ConfigFactory.parseString(
                "polling_configurations = [{name = w, version = 2, password = wrong}]")).getPollingConfigurations().iterator().next();
        assertEquals(SnmpQueryManager.timeout, sysObjectId(wrong));
    }

    @Test
    void noPollingConfigAnswersTimeoutWithoutQuery() {
        assertEquals(SnmpQueryManager.timeout, sysObjectId(PollingConfigurationManager.makeNoPollingConfig()));
    }

    @Test
    void unknownNameIsAnError() {
        assertThrows(PollingConfigError.class, () -> configs.getByName("no-such"));
    }
}
