/*
 * Answers remote requests that arrive through TopicListener. start registers onCommand and onQuery
 * as its callbacks; each handler fills the incoming message in place, and answer sends it back to
 * the area's agent.answers topic keyed by the message id. Discovery goes through one
 * DiscoverPollingConfig, built in the constructor with this class's SNMP timeout and retries. Each
 * walk builds its own collector and listener and blocks the calling thread until the walk ends or
 * WALK_TIMEOUT_MS runs out. shutdown unregisters both callbacks, so no new request is handled
 * after it.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpWalkResponseListener;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Carries out the remote commands (discover a polling configuration) and queries (SNMP walk)
 * that TopicListener hands on, and sends each answer to the area's agent.answers topic.
 */
public class RemoteCommandExecutor {
    /**
     * The per-request SNMP timeout and retry count are shared by discovery and walks.
     * WALK_TIMEOUT_MS bounds a whole walk, which can take many requests.
     */
    private static final long SNMP_TIMEOUT_MS = 2000L;
    private static final int SNMP_RETRIES = 1;
    private static final long WALK_TIMEOUT_MS = 60000L;

    private static RemoteCommandExecutor instance = null;

    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final String areaName;
    private final SnmpQueryManager snmp;
    private final TopicListener topicListener;
    private final KafkaProducer<Long, Serializable> producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final DiscoverPollingConfig discover;

    public RemoteCommandExecutor(String uuid, String areaName, SnmpQueryManager snmp, TopicListener topicListener,
                                 KafkaProducer<Long, Serializable> producer,
                                 PollingConfigurationManager pollingConfigurationManager) {
        this.areaName = areaName;
        this.snmp = snmp;
        this.topicListener = topicListener;
        this.producer = producer;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.discover = new DiscoverPollingConfig(snmp, pollingConfigurationManager, SNMP_TIMEOUT_MS, SNMP_RETRIES);
    }

    public static void setInstance(RemoteCommandExecutor executor) {
        instance = executor;
    }

    public void start() {
        topicListener.setRemoteCommandListener(this::onCommand);
        topicListener.setRemoteQueryListener(this::onQuery);
        log.info("Remote command executor started");
    }

    private void onCommand(AgentCommand command) {
        // An empty candidate list means every configured polling configuration is tried; otherwise
        // only the named ones are tried. A null result means none worked, and it is sent back as
        // it is.
        command.setPollingConfig(command.getPollingConfigurations().isEmpty()
                ? discover.discoverPollingConfig(command.getAddress())
                : discover.discoverPollingConfig(command.getAddress(), command.getPollingConfigurations()));
        answer(command.getId(), command);
    }

    private void onQuery(AgentQuery query) {
        try {
            PollingConfiguration pc = pollingConfigurationManager.getByName(query.getPollingConfigName());
            SnmpCollector collector = new SnmpCollector(snmp, query.getAddress(), pc);
            collector.setTimeout(SNMP_TIMEOUT_MS);
            collector.setRetries(SNMP_RETRIES);
            SnmpWalkResponseListener listener = new SnmpWalkResponseListener(pc);
            // Runs on each batch of walk results. A timeout marker sets error, SNMP null values
            // are skipped, and any other value is stored under its OID string.
            listener.addInterceptor(results -> {
                for (Map.Entry<OID, Variable> e : results.entrySet()) {
                    if (e.getValue().equals(SnmpQueryManager.timeout)) {
                        query.setError("timeout");
                    } else if (!Utils.isNull(e.getValue())) {
                        query.getResults().put(e.getKey().toString(), e.getValue().toString());
                    }
                }
                return null;
            });
            // run starts the walk, and waitForCompletion blocks this thread for up to
            // WALK_TIMEOUT_MS. The answer is sent afterwards with whatever results had arrived by
            // then.
            snmp.run(pc, collector.getTarget(), new WalkQuery(new OID(query.getOid())), listener);
            listener.waitForCompletion(WALK_TIMEOUT_MS);
        } catch (PollingConfigError e) {
            query.setError(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached after success, a configuration error or an interrupt, so each of these cases
        // gets an answer.
        answer(query.getId(), query);
    }

    private void answer(long id, Serializable answer) {
        log.info("Answer: " + answer);
        // The message id is the record key. send is asynchronous, and its outcome goes to
        // KafkaProducerFactory.onCompletion, not back to the handler.
        producer.send(new ProducerRecord<>(Utils.topic(areaName, "agent.answers"), id, answer), KafkaProducerFactory::onCompletion);
    }

    public void shutdown() {
        // Clearing the callbacks stops new requests, but a walk that is already waiting still
        // finishes and answers.
        topicListener.setRemoteCommandListener(null);
        topicListener.setRemoteQueryListener(null);
    }
}
