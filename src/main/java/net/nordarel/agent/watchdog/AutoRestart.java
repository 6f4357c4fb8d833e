/*
 * Each run reloads the config and compares the time since the topic listener's last message with
 * the limit. A changed limit therefore applies on the next run without a restart.
 */
package net.nordarel.agent.watchdog;

import com.typesafe.config.Config;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Ends the process with exit code 123, on which the supervisor restarts it, once no message has
 * come in for watchdog.auto_restart_idle_sec seconds. Without that setting, or with 0, it never does.
 */
public class AutoRestart implements Runnable {
    private final Logger log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
    private final TopicListener topicListener;

    public AutoRestart(TopicListener topicListener) {
        this.topicListener = topicListener;
    }

    @Override
    public void run() {
        Config c = ConfigManager.load();
        long idleSec = c.hasPath("watchdog.auto_restart_idle_sec") ? c.getLong("watchdog.auto_restart_idle_sec") : 0L;
        long idleMs = System.currentTimeMillis() - topicListener.getLastMessageTimeMs();
        // The test is strict: with a limit of 300 s, 300,000 ms idle keeps running and 300,001 ms
        // exits.
        if (idleSec > 0 && idleMs > idleSec * 1000L) {
            Utils.dualLogErr(log, "No message for " + idleMs + " ms; exiting to be restarted");
            System.exit(123);
        }
    }
}
