/*
 * Runs fping once per execute call against address and parses the per-probe times on that host's
 * line. It turns them into six figures and sends them in one AgentResponse tagged with the request
 * and the cycle. Settings come from reconfigure and then setFpingArgsStr, each overriding what
 * came before. execute always clears the running flag and calls done with the cycle context, even
 * when fping or the send fails. On failure no response is sent.
 */
package net.nordarel.agent.fping;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.ReqBlock;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Integer32;

/**
 * Pings one device with fping for a block of ICMP handles and sends their values as one DATA
 * response. An ICMP handle is 1.3.6.1.4.1.44213.1.1.5.N, and its last arc N names the figure it
 * carries: 1 packets sent, 2 packets received, 3 loss in percent, 4 minimum, 5 average and
 * 6 maximum round trip time in microseconds. Other handles of the block get no value.
 */
public class SingleHostFPingMonitor {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final long requestId;
    private final long updatedAt;
    private final int devId;
    private final String address;
    private final ReqBlock block;
    private final KafkaProducer<Long, Serializable> producer;
    private final Function<PollingCycleContext, Void> done;
    /**
     * True only while execute runs. running() reads it from other threads.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private String fpingPath = "/usr/bin/fping";
    private String fpingArgs = "-C 3 -q -p 100";
    /**
     * The number of values in the last response sent. It is volatile for readers on other threads,
     * and keeps its previous value when execute fails.
     */
    private volatile int numVars = 0;

    public SingleHostFPingMonitor(long requestId, long updatedAt, int devId, String address, ReqBlock block,
                                  KafkaProducer<Long, Serializable> producer, Function<PollingCycleContext, Void> done) {
        this.requestId = requestId;
        this.updatedAt = updatedAt;
        this.devId = devId;
        this.address = address;
        this.block = block;
        this.producer = producer;
        this.done = done;
    }

    public void reconfigure(Config config) {
        if (config.hasPath("fping.path")) {
            fpingPath = config.getString("fping.path");
        }
        if (config.hasPath("fping.args")) {
            fpingArgs = config.getString("fping.args");
        }
    }

    /**
     * The block's own arguments replace the configured ones; empty ones leave them.
     */
    public void setFpingArgsStr(String args) {
        if (args != null && !args.trim().isEmpty()) {
            fpingArgs = args;
        }
    }

    public void execute(PollingCycleContext context) {
        running.set(true);
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(fpingPath);
            // Arguments are split on whitespace without quoting, so "-C 3 -q -p 100" becomes five
            // separate arguments.
            cmd.addAll(Arrays.asList(fpingArgs.trim().split("\\s+")));
            cmd.add(address);
            // stderr is merged into stdout, so one read gets everything fping prints, whichever
            // stream the summary line goes to.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Reads until fping closes its output. waitFor then collects the exit status, which is
            // ignored, so output from a non-zero exit is still parsed.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();

            List<Double> rtts = new ArrayList<>();
            int sent = 0;
            for (String line : output.split("\n")) {
                if (line.startsWith(address + " ") && line.contains(" : ")) {
                    // Each field after " : " is one probe. sent grows for every field, and "-"
                    // marks a lost probe with no time. For "0.52 - 0.48", sent is 3 and rtts holds
                    // 0.52 and 0.48.
                    for (String v : line.substring(line.indexOf(" : ") + 3).trim().split("\\s+")) {
                        sent++;
                        if (!v.equals("-")) {
                            rtts.add(Double.parseDouble(v));
                        }
                    }
                }
            }
            DoubleSummaryStatistics rtt = rtts.stream().mapToDouble(d -> d).summaryStatistics();
            // Loss uses integer division, which rounds down, so the example above gives 100 * 1 /
            // 3 = 33. When no line matched, sent is 0 and loss is 100. Min and max are forced to 0
            // when there are no replies, because the statistics would otherwise give infinities;
            // the average of an empty set is already 0. The example yields 3, 2, 33, 480, 500 and
            // 520.
            int[] figures = {sent, rtts.size(), sent == 0 ? 100 : 100 * (sent - rtts.size()) / sent,
                    micros(rtts.isEmpty() ? 0 : rtt.getMin()), micros(rtt.getAverage()), micros(rtts.isEmpty() ? 0 : rtt.getMax())};

            AgentResponse response = AgentResponse.makePollingDataResponse();
            response.setRequestId(requestId);
            response.setRequestUpdatedAt(updatedAt);
            response.setDevId(devId);
            response.setCycleNumber(context.getCycleNumber());
            response.setCycleTimestamp(context.getCycleTimestamp());
            for (Map.Entry<String, String> e : block.getHandles().entrySet()) {
                String handle = e.getKey();
                // The last arc picks the figure, so arc 5 gives figures[4], the average. Handles
                // outside the ICMP prefix and arcs above 6 are skipped.
                int figure = Integer.parseInt(handle.substring(handle.lastIndexOf('.') + 1));
                if (handle.startsWith("1.3.6.1.4.1.44213.1.1.5.") && figure >= 1 && figure <= figures.length) {
                    // The value is stored under the name the handle maps to, not under the handle
                    // itself.
                    response.put(e.getValue(), new Integer32(figures[figure - 1]));
                }
            }
            numVars = response.getValues().size();
            producer.send(response.makeRecord(context), KafkaProducerFactory::onCompletion);
            context.incrResponseMessagesSent();
        } catch (Exception e) {
            log.error(address + " : fping failed", e);
        } finally {
            running.set(false);
            // Runs in finally, after running is cleared, on success and failure alike.
            done.apply(context);
        }
    }

    private static int micros(double ms) {
        // fping reports milliseconds, so 0.523 ms becomes 523.
        return (int) Math.round(ms * 1000);
    }

    public boolean running() {
        return running.get();
    }

    public int getNumVars() {
        return numVars;
    }
}
