// Stand-in for the server that drives the agent (that server commands other machines and is not
// rebuilt). Against the broker of the agent config named by -DCONFIG, it sends the agent's topic
// a BulkRequest and a StartToPoll, the discover command or the walk query, and prints what the
// agent sends back; or it prints the agent's nsg-status records.
package net.nordarel.agent.standin;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonDeserializer;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.poller.requests.StartToPoll;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServerStandIn implements AutoCloseable {
    public static final String ICMP = "1.3.6.1.4.1.44213.1.1.5.";

    private final String connect;
    private final String area;
    private final String agentTopic;
    private final KafkaProducer<Long, Serializable> producer;

    public ServerStandIn(Config config) {
        Logger.getLogger("org.apache.kafka").setLevel(Level.WARN);
        this.connect = config.getString("nsg_connect");
        this.area = config.getString("network.name");
        this.agentTopic = Utils.topic(area, "agent." + NSGZooKeeperPathSanitizer.sanitize(config.getString("region")));
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", connect);
        producer = new KafkaProducer<>(props, new LongSerializer(), NsgAgentSerdes.serdeFrom(Serializable.class).serializer());
    }

    /**
     * A consumer of every partition of topic, from its end: it sees what comes after this call.
     */
    public <V> KafkaConsumer<Long, V> listen(String topic, Deserializer<V> values) {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", connect);
        KafkaConsumer<Long, V> consumer = new KafkaConsumer<>(props, new LongDeserializer(), values);
        List<TopicPartition> partitions = producer.partitionsFor(topic).stream()
                .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
        consumer.assign(partitions);
        consumer.seekToEnd(partitions);
        partitions.forEach(consumer::position);
        return consumer;
    }

    public KafkaConsumer<Long, Serializable> listen(String topic) {
        return listen(topic, NsgAgentSerdes.serdeFrom(Serializable.class).deserializer());
    }

    public void send(Serializable message) {
        producer.send(new ProducerRecord<>(agentTopic, 0L, message));
        producer.flush();
    }

    /**
     * A BulkRequest for one device: sysObjectID, sysUpTime and sysName in block 0, and the six
     * ICMP figures in block 1. Each handle's triplet is devId:handle.
     */
    public static BulkRequest makeBulkRequest(int devId, String address, String credentials, long updatedAt) {
        BulkRequest request = new BulkRequest(devId, devId, address, updatedAt, credentials, 1, 1000);
        ReqBlock snmp = new ReqBlock();
        for (String handle : new String[] {"1.3.6.1.2.1.1.2.0", "1.3.6.1.2.1.1.3.0", "1.3.6.1.2.1.1.5.0"}) {
            snmp.getHandles().put(handle, devId + ":" + handle);
        }
        ReqBlock icmp = new ReqBlock();
        icmp.setBlockNum(1);
        icmp.setParameters("-C 3 -q -p 50");
        for (int i = 1; i <= 6; i++) {
            icmp.getHandles().put(ICMP + i, devId + ":" + ICMP + i);
        }
        request.getRequests().add(snmp);
        request.getRequests().add(icmp);
        return request;
    }

    /**
     * Sends the requests and a StartToPoll for their devices (each at the updatedAt given), and
     * returns what comes back on the response topic up to the all-done marker of each partition.
     */
    public List<AgentResponse> pollCycle(int cycle, long[] updatedAt, long timeoutMs, BulkRequest... requests) {
        String responseTopic = Utils.topic(area, "responses");
        try (KafkaConsumer<Long, Serializable> consumer = listen(responseTopic)) {
            StartToPoll start = new StartToPoll(cycle, System.currentTimeMillis(), 15000L, responseTopic);
            for (int i = 0; i < requests.length; i++) {
                send(requests[i]);
                start.getDevices().put(requests[i].getDevId(), updatedAt[i]);
            }
            send(start);
            List<AgentResponse> responses = new ArrayList<>();
            int partitionsLeft = consumer.assignment().size();
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (partitionsLeft > 0 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<Long, Serializable> r : consumer.poll(Duration.ofMillis(200))) {
                    AgentResponse response = (AgentResponse) r.value();
                    responses.add(response);
                    if (response.getRole() == AgentResponse.Role.ALLDONE) {
                        partitionsLeft--;
                    }
                }
            }
            return responses;
        }
    }

    /**
     * Sends a discover command or walk query and waits for the answer that carries its id.
     */
    public Serializable ask(long id, Serializable question, long timeoutMs) {
        try (KafkaConsumer<Long, Serializable> consumer = listen(Utils.topic(area, "agent.answers"))) {
            send(question);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<Long, Serializable> r : consumer.poll(Duration.ofMillis(200))) {
                    if (r.key() == id) {
                        return r.value();
                    }
                }
            }
            return null;
        }
    }

    /**
     * The nsg-status records that come within timeoutMs, up to count of them.
     */
    public List<Measurements> status(int count, long timeoutMs) {
        List<Measurements> status = new ArrayList<>();
        try (KafkaConsumer<Long, Measurements> consumer = listen(Utils.topic(area, "nsg-status"), new MeasurementsJsonDeserializer())) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (status.size() < count && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(200)).forEach(r -> status.add(r.value()));
            }
        }
        return status;
    }

    @Override
    public void close() {
        producer.close();
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: poll ADDRESS CREDENTIALS | discover ADDRESS [NAME...] | walk ADDRESS CREDENTIALS OID | status");
            System.exit(2);
        }
        long id = System.currentTimeMillis();
        try (ServerStandIn server = new ServerStandIn(ConfigManager.load())) {
            switch (args[0]) {
                case "poll":
                    server.pollCycle(1, new long[] {id}, 30000L, makeBulkRequest(1, args[1], args[2], id))
                            .forEach(r -> System.out.println(r.getRole() + " devId=" + r.getDevId() + " cycle=" + r.getCycleNumber() + " " + r.getValues()));
                    break;
                case "discover":
                    AgentCommand command = new AgentCommand(id, args[1]);
                    command.getPollingConfigurations().addAll(Arrays.asList(args).subList(2, args.length));
                    System.out.println(server.ask(id, command, 30000L));
                    break;
                case "walk":
                    System.out.println(server.ask(id, new AgentQuery(id, args[1], args[2], args[3]), 60000L));
                    break;
                case "status":
                    for (Measurements m : server.status(3, 20000L)) {
                        System.out.println("uuid=" + m.getUuid() + " offLine=" + m.isOffline());
                        for (BaseMeasurable<?> b : m.getMeasurables()) {
                            System.out.println("  " + b.getName() + " [" + b.getComponent() + "] = " + b.getValue());
                        }
                    }
                    break;
                default:
                    System.err.println("unknown command " + args[0]);
                    System.exit(2);
            }
        }
    }
}
