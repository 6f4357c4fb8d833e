/*
 * Reads JMX attributes of Kafka clients from the platform MBean server and logs them as a table.
 * Subclasses supply client names and their Kafka metric maps, and an MBean matches a name when one
 * of that name's metrics has the same client-id tag. The table is a multimap whose "header" row
 * lists the object type, "client-id" and the metric names, followed by one row for each matched
 * MBean. Numeric values are kept between calls so that a later run can show the change since the
 * last reading. execute ties the steps together and prints the result.
 */
package net.nordarel.agent.kafka;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.nordarel.agent.common.TableFormatter;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class KafkaMonitor implements Runnable {

    private final Logger log;
    /**
     * Null when the platform server could not be obtained; scan then returns an empty set.
     */
    private MBeanServer mBeanServer;

    /**
     * Last numeric value seen for each "name/client-id/metric" key; it lasts for the life of the
     * monitor.
     */
    private final Map<String, Double> stats = new TreeMap<>();

    public KafkaMonitor() {
        log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
        try {
            mBeanServer = connectToRuntimeService();
        } catch (Exception e) {
            log.error("", e);
            mBeanServer = null;
        }
    }

    @Nullable
    private String findObject(ObjectName oname) {
        String clientId = getClientId(oname);
        for (String name : getNames()) {
            Map<MetricName, ? extends Metric>  metrics = getMetrics(name);
            for (MetricName mn : metrics.keySet()) {
                if (clientId.equals(mn.tags().get("client-id"))) {
                    return name;
                }
            }
        }
        return null;
    }

    protected abstract Collection<String> getNames();
    protected abstract Map<MetricName, ? extends Metric> getMetrics(String name);

    @Nullable
    private MBeanServer connectToRuntimeService() throws Exception {
        try {
            return ManagementFactory.getPlatformMBeanServer();
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }
    }

    /**
     * Returns the MBeans that match a JMX pattern string, or an empty set when there is no server
     * or the query throws (for example on a malformed pattern); any exception is logged.
     */
    protected Set<ObjectName> scan(String oname) {
        try {
            if (mBeanServer != null) {
                ObjectName objectName = new ObjectName(oname);
                return mBeanServer.queryNames(objectName, null);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return Collections.emptySet();
    }

    private String getClientId(ObjectName oname) {
        return oname.getKeyPropertyList().get("client-id");
    }

    /**
     * Example: type "consumer" with metrics {"a","b"} gives the header [consumer, client-id, a,
     * b], and each matched MBean adds a row keyed "name/id" holding [name, id, valueA, valueB].
     */
    public Multimap<String, String> collect(String kafkaObjectType, Set<ObjectName> mBeanServerObjectNames, String[] metricNames, boolean computeDelta) {
        Multimap<String, String> table = LinkedListMultimap.create();
        table.put("header", kafkaObjectType);
        table.put("header", "client-id");
        table.putAll("header", Arrays.asList(metricNames));

        collect(mBeanServerObjectNames, metricNames, table, computeDelta);
        return table;
    }

    /**
     * MBeans whose client id matches no known name are skipped and add no row.
     */
    private void collect(Set<ObjectName> mBeanServerObjectNames, String[] mnames, Multimap<String, String> table, boolean computeDelta) {
        for (ObjectName oname : mBeanServerObjectNames) {
            String streamName = findObject(oname);
            if (streamName == null) {
                continue;
            }
            collect(streamName, oname, mnames, table, computeDelta);
        }
    }

    private void collect(String parentName, ObjectName oname, String[] mnames, Multimap<String, String> table, boolean computeDelta) {
        String clientId = getClientId(oname);
        String rowKey = parentName + "/" + clientId;
        table.put(rowKey, parentName);
        table.put(rowKey, clientId);

        try {
            // JMX getAttributes leaves out attributes it cannot read, so a row can hold fewer
            // values than the header has columns.
            for (Attribute a : mBeanServer.getAttributes(oname, mnames).asList()) {
                Object value  = a.getValue();
                String mname = a.getName();
                String statsRowKey = rowKey + "/" + mname;
                if (value instanceof String) {
                    table.put(rowKey, (String) value);
                }
                else {
                    // Non-string values are cast to Double; any other type throws
                    // ClassCastException, which the catch below logs, and the row keeps only the
                    // values added before it.
                    Double newVal = (Double)value;
                    Double oldVal = stats.get(statsRowKey);
                    String valueStr;
                    // With delta off or no earlier reading, the delta counts as 0. Example: an
                    // earlier 10.0 and a new 12.5 give "12.500000 (+2.5)".
                    if (computeDelta && oldVal != null) {
                        double delta = newVal - oldVal;
                        valueStr = formatValue(newVal, delta);
                    }
                    else {
                        valueStr = formatValue(newVal, 0);
                    }
                    // Stored even when computeDelta is false, so a later delta run compares
                    // against this reading.
                    stats.put(statsRowKey, newVal);
                    table.put(rowKey, valueStr);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private String formatValue(double value, double delta) {
        // A zero delta prints only the value; a negative delta brings its own minus sign, e.g.
        // "3.000000 (-1.5)".
        if (delta == 0) {
            return String.format("%f", value);
        }
        if (delta > 0) {
            return String.format("%f (+%.1f)", value, delta);
        }
        return String.format("%f (%.1f)", value, delta);
    }

    @Override
    public void run() {}

    /**
     * Builds the table, logs it through TableFormatter and then writes a blank log line; any
     * failure is logged rather than thrown.
     */
    protected void execute(String kafkaObjectType, Set<ObjectName> mBeanServerObjectNames, boolean computeDelta, String... metricNames) {
        try {
            Multimap<String, String> table = collect(kafkaObjectType, mBeanServerObjectNames, metricNames, computeDelta);

            TableFormatter.printKeyValuePairs(log, table);
            log.info("");
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

}
