/*
 * Loads version.properties from the class path once, when the class is first used. A missing
 * resource or a read failure leaves the properties empty, so each getter then falls back to its
 * default.
 */
package net.nordarel.agent.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads version.properties, which the build fills in.
 */
public class Version {
    private static final Properties props = new Properties();

    static {
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            // getResourceAsStream returns null when the resource is absent, and that is not
            // treated as an error here.
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // left empty: every getter then answers "unknown"
        }
    }

    public static String getVersion() {
        return props.getProperty("version", "unknown");
    }

    public static String getRevision() {
        return props.getProperty("revision", "unknown");
    }

    public static String getBuildId() {
        return props.getProperty("buildId", "unknown");
    }
}
