/*
 * Adds SSL client settings to Kafka properties, but only when both store files exist under HOME.
 * One password serves the key store, its key and the trust store.
 */
package net.nordarel.agent.kafka;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

class Utils {

    /**
     * Switches the client to SSL when HOME holds the key store (data/kafka/ssl/private/kafka.keystore.jks)
     * and the trust store (data/kafka/ssl/kafka.truststore.jks); their password is the
     * KAFKA_SSL_KEYSTORE_PASSWORD system property. Without the stores the client stays on plain text.
     */
    static void setSSLProperties(String home, Properties props) throws IOException {
        Path dir = Paths.get(home, "data", "kafka", "ssl");
        Path keystore = dir.resolve("private").resolve("kafka.keystore.jks");
        Path truststore = dir.resolve("kafka.truststore.jks");
        // If either store is missing, props are left untouched and the client keeps whatever
        // protocol props already set.
        if (!Files.exists(keystore) || !Files.exists(truststore)) {
            return;
        }
        String password = System.getProperty("KAFKA_SSL_KEYSTORE_PASSWORD");
        // With the stores present but no password, this throws instead of silently falling back to
        // plain text.
        if (password == null) {
            throw new IOException("Kafka SSL key store " + keystore + " found but KAFKA_SSL_KEYSTORE_PASSWORD is not set");
        }
        props.setProperty("security.protocol", "SSL");
        props.setProperty("ssl.keystore.location", keystore.toString());
        props.setProperty("ssl.keystore.password", password);
        props.setProperty("ssl.key.password", password);
        props.setProperty("ssl.truststore.location", truststore.toString());
        props.setProperty("ssl.truststore.password", password);
    }
}
