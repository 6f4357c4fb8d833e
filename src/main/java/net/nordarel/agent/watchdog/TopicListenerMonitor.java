/*
 * Each run reads the counters of the TopicListener given at construction and writes them as one
 * line to watchdog.log.
 */
package net.nordarel.agent.watchdog;

import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Logs the topic listener's counters and the time since its last message.
 */
public class TopicListenerMonitor implements Runnable {
    private final Logger log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
    private final TopicListener topicListener;

    public TopicListenerMonitor(TopicListener topicListener) {
        this.topicListener = topicListener;
    }

    @Override
    public void run() {
        // msSinceLastMessage is the current time minus getLastMessageTimeMs, so a last message at
        // 1000 read at 4500 gives 3500; if that time is 0 the figure is the whole epoch time.
        log.info("TopicListener: incoming=" + topicListener.getIncomingMsgCounter() +
                " null=" + topicListener.getIncomingNullMsgCounter() +
                " bulkQuery=" + topicListener.getBulkQueryMsgCounter() +
                " remoteCommand=" + topicListener.getRemoteCommandMsgCounter() +
                " remoteQuery=" + topicListener.getRemoteQueryMsgCounter() +
                " msSinceLastMessage=" + (System.currentTimeMillis() - topicListener.getLastMessageTimeMs()));
    }
}
