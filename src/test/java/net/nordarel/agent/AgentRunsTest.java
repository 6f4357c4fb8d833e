/*
 * Each test starts its own agent through AgentRunner with one config override or JVM property. It
 * then checks how the agent exits, what it prints or logs, or what ServerStandIn gets back;
 * try-with-resources kills each agent at the end.
 */
package net.nordarel.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.standin.ServerStandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Agents each started with a setting of their own.
 */
class AgentRunsTest {

    @Test
    void missingRegionStopsStart() throws Exception {
        try (AgentRunner agent = new AgentRunner("region = null\n")) {
            assertEquals(1, agent.exitCode(30000));
            // Checked after exit with a short wait, as the reader thread may still be copying the
            // last lines.
            assertTrue(agent.waitFor("Missing required configuration parameter 'region'", 1000));
        }
    }

    @Test
    void exitsWhenParentIsGone() throws Exception {
        // A sleep process serves as the parent named by ppid; destroying it must make the agent
        // exit with 0 within 30 s.
        Process parent = new ProcessBuilder("sleep", "120").start();
        try (AgentRunner agent = new AgentRunner("", "-Dppid=" + parent.pid()).started()) {
            parent.destroy();
            assertEquals(0, agent.exitCode(30000));
        }
    }

    @Test
    void emulatorAnswersWithoutSnmp() throws Exception {
        try (AgentRunner agent = new AgentRunner("emulator = true\n").started(); ServerStandIn server = agent.server()) {
            BulkRequest request = ServerStandIn.makeBulkRequest(21, "127.0.0.1", "public-v2c", 5);
            // Dropping the ICMP block, which makeBulkRequest adds last, leaves the three SNMP
            // handles that the size check counts.
            request.getRequests().removeLast();
            List<AgentResponse> responses = server.pollCycle(1, new long[] {5}, 30000, request);
            AgentResponse data = responses.stream().filter(r -> r.getRole() == AgentResponse.Role.DATA).findFirst().orElseThrow();
            // The test's own emulator computes the expected value from the OID and the response's
            // cycle timestamp, so both must give the same value for the same timestamp.
            assertEquals(MonitoringDataEmulator.getInstance().getValue("1.3.6.1.2.1.1.3.0", data.getCycleTimestamp()),
                    data.getValues().get("21:1.3.6.1.2.1.1.3.0"));
            assertEquals(3, data.getValues().size());
            // No response= line in snmp.log means no real SNMP request went out.
            assertFalse(agent.log("snmp.log").contains("response="));
        }
    }

    @Test
    void remoteCommandsOff() throws Exception {
        try (AgentRunner agent = new AgentRunner("internal.commands.enable = false\n").started(); ServerStandIn server = agent.server()) {
            // With commands off, ask gets no answer and returns null after 5 s.
            assertNull(server.ask(1, new AgentCommand(1, "127.0.0.1"), 5000));
            assertTrue(agent.log("agent.log").contains("Remote command listener not registered"));
            assertEquals(1, server.status(1, 15000).size(), "the agent is alive");
        }
    }

    @Test
    void idleAgentExitsToBeRestarted() throws Exception {
        // The watchdog runs every second, so two idle seconds are seen within a few runs, and the
        // agent must then exit with 123.
        try (AgentRunner agent = new AgentRunner("watchdog.interval_sec = 1\nwatchdog.auto_restart_idle_sec = 2\n").started()) {
            assertEquals(123, agent.exitCode(30000));
        }
    }

    /**
     * The broker's stores (broker/start) go under the HOME that Main's password file path names.
     */
    @Test
    void connectsOverSsl() throws Exception {
        // Copies the broker's keystore, truststore and password into the fixed HOME layout, which
        // needs write access there; BROKER_DIR picks where the broker's files are.
        Path brokerSsl = Paths.get(System.getenv().getOrDefault("BROKER_DIR", "/tmp/nsg-agent-broker"), "ssl");
        Path ssl = Paths.get("/opt/nsg-agent/home/data/kafka/ssl");
        Files.createDirectories(ssl.resolve("private"));
        Files.copy(brokerSsl.resolve("kafka.keystore.jks"), ssl.resolve("private/kafka.keystore.jks"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(brokerSsl.resolve("kafka.truststore.jks"), ssl.resolve("kafka.truststore.jks"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(brokerSsl.resolve("password"), ssl.resolve("private/kafka_ssl_keystore_password"), StandardCopyOption.REPLACE_EXISTING);
        try (AgentRunner agent = new AgentRunner("nsg_connect = \"127.0.0.1:9093\"\n", "-DHOME=/opt/nsg-agent/home").started()) {
            assertTrue(agent.log("kafka.log").contains("security.protocol = SSL"));
            assertEquals(0, agent.send("stop"));
        } finally {
            // The copied files are removed even when an assertion fails; the directories stay.
            Files.delete(ssl.resolve("private/kafka.keystore.jks"));
            Files.delete(ssl.resolve("kafka.truststore.jks"));
            Files.delete(ssl.resolve("private/kafka_ssl_keystore_password"));
        }
    }
}
