/*
 * load is synchronized and compares CONFIG with the last parsed path. A file is parsed and its
 * substitutions resolved only when the property changes. Without CONFIG, load returns the empty
 * config or the last one parsed.
 */
package net.nordarel.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

/**
 * Reads the agent configuration (HOCON) from the file named by the CONFIG system property. The
 * parsed file is kept until CONFIG names another file.
 */
public class ConfigManager {
    private static String loadedPath = null;
    private static Config config = ConfigFactory.empty();

    public static synchronized Config load() {
        String path = System.getProperty("CONFIG");
        if (path != null && !path.equals(loadedPath)) {
            // A parse or resolve error throws before either field is assigned, so the previous
            // config and path stay in place.
            config = ConfigFactory.parseFile(new File(path)).resolve();
            loadedPath = path;
        }
        return config;
    }
}
