/*
 * Stamps each AgentResponse with the generator's request id, device id and the cycle's number and
 * timestamp. It then sends the response through the shared producer without waiting for the
 * result. The start and end markers go through the same path, so they are stamped and counted like
 * data.
 */
package net.nordarel.agent.response_generator;

import java.io.Serializable;

import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;

import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * Sends one device's responses of a cycle on the response topic, in order: they are keyed by the
 * device id, so they share a partition, and each carries the cycle's request id.
 */
public class SequentialResponseGenerator {
    protected final String address;
    private final int devId;
    protected final KafkaProducer<Long, Serializable> responseKafkaProducer;
    protected long requestId;

    public SequentialResponseGenerator(String address, int devId, KafkaProducer<Long, Serializable> responseKafkaProducer) {
        this.address = address;
        this.devId = devId;
        this.responseKafkaProducer = responseKafkaProducer;
    }

    protected void reset() {
        // Subclasses may change requestId; reset puts it back to 0 for the next responses.
        requestId = 0L;
    }

    protected void sendStartOfCycleMarker(PollingCycleContext context) {
        sendAgentResponse(AgentResponse.makeStartOfCycleResponse(), context);
    }

    protected void sendEndOfCycleMarker(PollingCycleContext context) {
        sendAgentResponse(AgentResponse.makeEndOfCycleResponse(), context);
    }

    protected void sendAgentResponse(AgentResponse response, PollingCycleContext context) {
        // The fields are set before makeRecord, which builds the record from this response and the
        // context.
        response.setRequestId(requestId);
        response.setDevId(devId);
        response.setCycleNumber(context.getCycleNumber());
        response.setCycleTimestamp(context.getCycleTimestamp());
        responseKafkaProducer.send(response.makeRecord(context), KafkaProducerFactory::onCompletion);
        // Counted as soon as the response is handed to the producer, before the callback confirms
        // delivery.
        context.incrResponseMessagesSent();
    }

    @Override
    public String toString() {
        return address + ", devId=" + devId;
    }
}
