package net.nordarel.agent.kafka;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SslPropertiesTest {

    @Test
    void sslOnlyWhenHomeHoldsStores() throws Exception {
        Path home = Files.createTempDirectory("home");
        Properties props = new Properties();
        Utils.setSSLProperties(home.toString(), props);
        assertTrue(props.isEmpty());

        Path ssl = Files.createDirectories(home.resolve("data/kafka/ssl/private"));
        Files.createFile(ssl.resolve("kafka.keystore.jks"));
        Files.createFile(ssl.getParent().resolve("kafka.truststore.jks"));
        System.setProperty("KAFKA_SSL_KEYSTORE_PASSWORD", "secret");
        try {
            Utils.setSSLProperties(home.toString(), props);
        } finally {
            System.clearProperty("KAFKA_SSL_KEYSTORE_PASSWORD");
        }
        assertEquals("SSL", props.getProperty("security.protocol"));
        assertEquals(ssl.resolve("kafka.keystore.jks").toString(), props.getProperty("ssl.keystore.location"));
        assertEquals("secret", props.getProperty("ssl.keystore.password"));
    }
}
