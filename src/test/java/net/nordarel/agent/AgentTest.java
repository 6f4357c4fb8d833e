/*
 * One agent and one ServerStandIn, made in @BeforeAll, serve every test; PER_CLASS allows this by
 * keeping a single test instance. Unannotated tests get JUnit's default order, which places them
 * before the two @Order ones, so logsAreRouted and then quitSendsOfflineStatusAndExits run last.
 * Each poll test uses its own devId, from 11 to 15, and filters responses by it, so their cycles
 * don't mix.
 */
package net.nordarel.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.AgentResponse.Role;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.standin.ServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.smi.Variable;

import static net.nordarel.agent.standin.ServerStandIn.makeBulkRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One agent, against the broker and snmpd, driven by the server stand-in; the last test stops it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentTest {
    private AgentRunner agent;
    private ServerStandIn server;

    /**
     * ${region}"/west" appends /west to the generated region, e.g. r1a2b3c4 becomes r1a2b3c4/west.
     * The 1 s watchdog serves watchdogLogsCounters, and the added configuration named wrong gives
     * discover a candidate that fails.
     */
    @BeforeAll
    void start() throws Exception {
        // a region that holds '/' reaches topic, name and status sanitized
        agent = new AgentRunner("region = ${region}\"/west\"\nwatchdog.interval_sec = 1\n"
                + "polling_configurations += { name = \"wrong\", version = 2, password = \"wrong\" }\n").started();
        server = agent.server();
    }

    @AfterAll
    void stop() {
        server.close();
        agent.close();
    }

    /**
     * Runs cycle 1 for one request and keeps only its device's responses, which must open with SOC
     * and close with EOC.
     */
    private List<AgentResponse> poll(long updatedAt, BulkRequest request) {
        List<AgentResponse> responses = server.pollCycle(1, new long[] {updatedAt}, 30000, request);
        // pollCycle stops at one ALLDONE per partition of the response topic, so a count of 2
        // means both partitions finished within 30 s.
        assertEquals(2, responses.stream().filter(r -> r.getRole() == Role.ALLDONE).count(), "all done on each partition");
        List<AgentResponse> device = responses.stream().filter(r -> r.getDevId() == request.getDevId()).collect(Collectors.toList());
        assertEquals(Role.SOC, device.get(0).getRole());
        assertEquals(Role.EOC, device.get(device.size() - 1).getRole());
        return device;
    }

    /**
     * Gives the first response of that role; if there is none it throws NoSuchElementException.
     */
    private static AgentResponse role(List<AgentResponse> responses, Role role) {
        return responses.stream().filter(r -> r.getRole() == role).findFirst().orElseThrow();
    }

    @Test
    void nameCarriesRegion() {
        // Slash becomes underscore, matching how the agent sanitizes the region for its name.
        String region = agent.config.getString("region").replace('/', '_');
        assertTrue(agent.output.stream().anyMatch(l -> l.contains(" name=agent-" + region + "-")), agent.output.toString());
    }

    @Test
    void snmpCycleReadsSnmpd() {
        BulkRequest request = makeBulkRequest(11, "127.0.0.1", "public-v2c", 5);
        request.getRequests().removeLast();
        List<AgentResponse> device = poll(5, request);
        // The DATA key is devId:OID, as makeBulkRequest builds it, and the value is the
        // sysObjectID that snmpd reports.
        assertEquals("1.3.6.1.4.1.8072.3.2.10", role(device, Role.DATA).getValues().get("11:1.3.6.1.2.1.1.2.0").toString());
        AgentResponse summary = role(device, Role.SUMMARY);
        assertEquals(1, summary.getValues().get("sumResponseCounter").toInt());
        assertEquals(0, summary.getValues().get("agentTimeout").toInt());
        // updatedAt is 5 in both the request and the StartToPoll, so no refresh is asked for.
        assertTrue(!summary.isRefreshRequested());
    }

    @Test
    void icmpBlocksRunFping() {
        BulkRequest request = makeBulkRequest(12, "127.0.0.1", "public-v2c", 5);
        // Drops the SNMP block and leaves ICMP block 1, whose -C 3 sends three pings; block 2
        // reads one figure into handle 12:second.
        request.getRequests().removeFirst();
        ReqBlock second = new ReqBlock();
        second.setBlockNum(2);
        second.getHandles().put(ServerStandIn.ICMP + "2", "12:second");
        request.getRequests().add(second);
        List<AgentResponse> device = poll(5, request);
        Map<String, Variable> data = new HashMap<>();
        // DATA may arrive in several responses, so their values are merged before lookup.
        device.stream().filter(r -> r.getRole() == Role.DATA).forEach(r -> data.putAll(r.getValues()));
        assertEquals(3, data.get("12:" + ServerStandIn.ICMP + "2").toInt(), "received");
        assertEquals(0, data.get("12:" + ServerStandIn.ICMP + "3").toInt(), "loss");
        assertTrue(data.get("12:" + ServerStandIn.ICMP + "5").toInt() > 0, "avg rtt");
        assertEquals(3, data.get("12:second").toInt(), "each ICMP block runs its own fping");
        assertEquals(0, role(device, Role.SUMMARY).getValues().get("agentTimeout").toInt(), "latch counted fping in");
    }

    @Test
    void unknownCredentialsGiveTimeouts() {
        // The agent's config lacks this credentials name, so every value comes back as Null and
        // the device counts one timeout.
        BulkRequest request = makeBulkRequest(13, "127.0.0.1", "no-such-credentials", 5);
        request.getRequests().removeLast();
        List<AgentResponse> device = poll(5, request);
        assertTrue(role(device, Role.DATA).getValues().values().stream().allMatch(v -> v.toString().equals("Null")));
        assertEquals(1, role(device, Role.SUMMARY).getValues().get("sumTimeoutCounter").toInt());
    }

    @Test
    void outdatedRequestAsksForRefresh() {
        BulkRequest request = makeBulkRequest(14, "127.0.0.1", "public-v2c", 5);
        request.getRequests().removeLast();
        // The request says 5 but the cycle says 6, so the agent asks for a refresh.
        assertTrue(role(poll(6, request), Role.SUMMARY).isRefreshRequested());
    }

    @Test
    void blockWithoutValidOidIsSkipped() {
        // The same arguments that makeBulkRequest gives for devId 15, but with one block whose
        // only OID is empty; no query is made and the cycle does not time out.
        BulkRequest request = new BulkRequest(15, 15, "127.0.0.1", 5, "public-v2c", 1, 1000);
        ReqBlock block = new ReqBlock();
        block.getHandles().put("", "15:empty");
        request.getRequests().add(block);
        AgentResponse summary = role(poll(5, request), Role.SUMMARY);
        assertEquals(0, summary.getValues().get("numQueries").toInt());
        assertEquals(0, summary.getValues().get("agentTimeout").toInt());
    }

    @Test
    void statusCarriesMeasurables() {
        // Waits up to 15 s for the first status record sent after listening starts.
        List<Measurements> status = server.status(1, 15000);
        assertEquals(1, status.size());
        assertTrue(status.get(0).getMeasurables().stream()
                .anyMatch(m -> m.getName().equals("region") && m.getValue().equals(agent.config.getString("region").replace('/', '_'))));
    }

    private String discover(String address, String... candidates) {
        // nanoTime keeps ids apart between calls; ask matches each answer's record key against it.
        AgentCommand command = new AgentCommand(System.nanoTime(), address);
        command.getPollingConfigurations().addAll(Arrays.asList(candidates));
        AgentCommand answer = (AgentCommand) server.ask(command.getId(), command, 30000);
        // A null polling config means no candidate worked.
        return answer.getPollingConfig() == null ? null : answer.getPollingConfig().getName();
    }

    @Test
    void discoverFindsWorkingConfiguration() {
        // the configuration that worked for an address is tried first next time, so each case has its own
        assertNull(discover("localhost", "wrong"));
        assertEquals("public-v1", discover("localhost", "wrong", "public-v1"));
        assertEquals("nsgv3", discover("127.0.0.1"));
    }

    private AgentQuery walk(String address, String oid, long timeoutMs) {
        AgentQuery query = new AgentQuery(System.nanoTime(), address, "public-v2c", oid);
        return (AgentQuery) server.ask(query.getId(), query, timeoutMs);
    }

    @Test
    void walkReadsWholeSubtree() {
        // Walks the whole system group within 60 s; more than ten results means the walk went past
        // its first page.
        AgentQuery answer = walk("127.0.0.1", "1.3.6.1.2.1.1", 60000);
        assertNull(answer.getError());
        assertTrue(answer.getResults().size() > 10, "more than one page");
        assertTrue(answer.getResults().containsKey("1.3.6.1.2.1.1.5.0"));
        assertTrue(answer.getResults().keySet().stream().allMatch(k -> k.startsWith("1.3.6.1.2.1.1.")), "stays in subtree");
    }

    @Test
    void walkEnds() {
        // past snmpd's last object the answer holds endOfMibView alone
        AgentQuery end = walk("127.0.0.1", "1.3.6.1.6.3.18", 30000);
        assertNull(end.getError(), "the end of the device's data is no timeout");
        assertTrue(end.getResults().isEmpty());
        // An address with a path part gives no target, yet the agent still answers, with no
        // results.
        AgentQuery noTarget = walk("127.0.0.1/abc", "1.3.6.1.2.1.1", 10000);
        assertNotNull(noTarget, "an address that gives no target is still answered");
        assertTrue(noTarget.getResults().isEmpty());
    }

    @Test
    void watchdogLogsCounters() throws Exception {
        // 2.5 s spans more than two 1 s watchdog intervals, so at least one run has written its
        // lines.
        Thread.sleep(2500);
        String log = agent.log("watchdog.log");
        for (String expected : new String[] {"TopicListener: incoming=", "Memory: used=", "topic_listener_consumer", "nsg-status"}) {
            assertTrue(log.contains(expected), expected);
        }
    }

    /**
     * Runs after all default-ordered tests and before the agent is stopped.
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void logsAreRouted() throws Exception {
        assertTrue(agent.log("agent.log").contains("LOGS_DIR="));
        // kafka.log shows the clients' settings, and the example config's earliest offset reset
        // must be among them.
        assertTrue(agent.log("kafka.log").contains("auto.offset.reset = earliest"), "the config's Kafka settings reach the clients");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void quitSendsOfflineStatusAndExits() throws Exception {
        // Listening starts asynchronously and gets 1.5 s to seek to the end before Quit, because
        // listen sees only later records; it collects up to 10 records within 8 s.
        CompletableFuture<List<Measurements>> status = CompletableFuture.supplyAsync(() -> server.status(10, 8000));
        Thread.sleep(1500);
        assertEquals(0, agent.send("Quit"));
        List<Measurements> sent = status.get();
        // The last record before exit must be the offline one.
        assertTrue(sent.get(sent.size() - 1).isOffline());
    }
}
