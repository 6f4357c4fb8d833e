/*
 * Small static helpers the agent shares. They read settings through ConfigManager on each call,
 * log to both the log and the console, build topic names and log prefixes, and copy config
 * sections into Kafka properties.
 */
package net.nordarel.agent.common;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.poller.PollingCycleContext;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public class Utils {

    public static String getSigarLibPath() {
        // Uses the HOME system property, or the working directory when it is unset, and appends
        // lib.
        return new File(System.getProperty("HOME", "."), "lib").getAbsolutePath();
    }

    public static void dualLogErr(Logger log, String msg) {
        log.error(msg);
        System.err.println(msg);
    }

    public static void dualMsg(Logger log, String msg) {
        log.info(msg);
        System.out.println(msg);
    }

    /**
     * The sanitized region once the agent has set the REGION property, the configured one before.
     */
    public static String getMyRegion() {
        // Once set, the REGION property takes precedence over the configured region. The method
        // returns null when neither is set.
        if (System.getProperty("REGION") != null) {
            return System.getProperty("REGION");
        }
        Config c = ConfigManager.load();
        return c.hasPath("region") ? c.getString("region") : null;
    }

    public static String getMyName() {
        return System.getProperty("NAME");
    }

    public static boolean isEmulator() {
        // These getters read the config anew through ConfigManager.load, which reparses only when
        // CONFIG names a new file. A missing key gives false or 0.
        Config c = ConfigManager.load();
        return c.hasPath("emulator") && c.getBoolean("emulator");
    }

    public static int getDebugLevel() {
        Config c = ConfigManager.load();
        return c.hasPath("debug") ? c.getInt("debug") : 0;
    }

    public static String getHostAddress() {
        try {
            // Falls back to the loopback address when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * Copies every key of the config section at path, e.g. kafka.consumer, into props, each as
     * Kafka spells it: a quoted key such as "linger.ms" loses its quote marks.
     */
    public static void setProperties(Properties props, Config config, String path) {
        if (!config.hasPath(path)) {
            return;
        }
        for (Map.Entry<String, ConfigValue> e : config.getConfig(path).entrySet()) {
            // splitPath turns the quoted key "linger.ms" into the single element linger.ms, and an
            // unquoted a.b into a and b. Joining with dots therefore gives the plain string in
            // both cases. unwrapped yields the Java value, so the number 100 is stored as "100".
            props.setProperty(String.join(".", ConfigUtil.splitPath(e.getKey())), String.valueOf(e.getValue().unwrapped()));
        }
    }

    public static String topic(String areaName, String name) {
        // For example, area "eu" and name "agent.answers" give "eu.agent.answers".
        return areaName + "." + name;
    }

    public static String logPrefix(Object who, String msg) {
        return who + " : " + msg;
    }

    public static String commonLog(PollingCycleContext context, String category, String msg) {
        // For example, cycle 42, category POLLING and msg "done" give "cycle=42 POLLING done".
        return "cycle=" + context.getCycleNumber() + " " + category + " " + msg;
    }

    /**
     * True for no value and for the SNMP null and exception values (noSuchObject, noSuchInstance,
     * endOfMibView).
     */
    public static boolean isNull(Variable v) {
        return v == null || v instanceof Null;
    }
}
