/*
 * Entry point for the agent process: logging is set up in a static initializer, an optional Kafka
 * keystore password is copied from a file into a system property, then an Agent is started, its
 * parent watch begins, and the main thread blocks reading stdin until a stop command or end of
 * input.
 */
package net.nordarel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.nordarel.agent.logger.LoggerFactory;

public class Main {

    static {
        // Runs when Main is initialized, before any Agent and its logger exist.
        LoggerFactory.init();
    }

    private static Agent agent = null;

    public static void main(String [] args) throws Exception {

        System.out.println("--------------------------------------------------");
        System.err.println("--------------------------------------------------");

        // Pass the Kafka SSL keystore password on as a system property if the
        // file is readable; start regardless if it can not be read
        String kafkaSslKeystorePwdFile = "/opt/nsg-agent/home/data/kafka/ssl/private/kafka_ssl_keystore_password";
        System.err.println("uid=" + System.getProperty("user.name"));
        System.err.println("kafkaSslKeystorePwdFile exists=" + Files.exists(Paths.get(kafkaSslKeystorePwdFile)));
        try {
            // Only the first line of the file is used; an empty file leaves the property unset,
            // and a read error is printed while startup continues.
            if (Files.exists(Paths.get(kafkaSslKeystorePwdFile))) {
                List<String> lines = Files.readAllLines(Paths.get(kafkaSslKeystorePwdFile));
                if (!lines.isEmpty()) {
                    System.setProperty("KAFKA_SSL_KEYSTORE_PASSWORD", lines.get(0));
                    System.err.println("system property set");
                }
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }

        agent = new Agent();
        // start returns only when startup succeeded; watchParent returns after starting its
        // watcher thread, leaving waitForStopCommand to block the main thread.
        agent.start(args);
        agent.watchParent();
        agent.waitForStopCommand();
    }


}
