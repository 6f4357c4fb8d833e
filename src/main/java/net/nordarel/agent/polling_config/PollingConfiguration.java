/*
 * Holds one set of named SNMP credentials, built from one entry of the agent config by fromConfig
 * and read through getters by SnmpCollector. All fields are final, so an instance never changes
 * after it is made.
 */
package net.nordarel.agent.polling_config;

import com.typesafe.config.Config;

/**
 * SNMP credentials under a name. Version 1 and 2 (v2c) use the password as the community; version
 * 3 uses the user with the password as its authentication passphrase (auth: MD5 or SHA) and
 * privPassword as its privacy passphrase (priv: DES or AES).
 */
public class PollingConfiguration {
    private final String name;
    private final int version;
    private final String password;
    private final String context;
    private final String user;
    private final String auth;
    private final String priv;
    private final String privPassword;

    PollingConfiguration(String name, int version, String password, String context,
                         String user, String auth, String priv, String privPassword) {
        this.name = name;
        this.version = version;
        this.password = password;
        this.context = context;
        this.user = user;
        this.auth = auth;
        this.priv = priv;
        this.privPassword = privPassword;
    }

    /**
     * name and version must be present, since Config.getString and getInt throw when a path is
     * missing. Every other key falls back to an empty string through get. The config key
     * priv_password fills privPassword.
     */
    static PollingConfiguration fromConfig(Config c) {
        return new PollingConfiguration(c.getString("name"), c.getInt("version"),
                get(c, "password"), get(c, "context"), get(c, "user"),
                get(c, "auth"), get(c, "priv"), get(c, "priv_password"));
    }

    private static String get(Config c, String key) {
        return c.hasPath(key) ? c.getString(key) : "";
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getPassword() {
        return password;
    }

    public String getContext() {
        return context;
    }

    public String getUser() {
        return user;
    }

    public String getAuth() {
        return auth;
    }

    public String getPriv() {
        return priv;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    @Override
    public String toString() {
        // Shows only the name and version, leaving the password, passphrases and user out of logs.
        return "PollingConfiguration{name=" + name + ", version=" + version + '}';
    }
}
