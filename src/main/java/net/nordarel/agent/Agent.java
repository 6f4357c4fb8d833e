/*
 * Boots and supervises a monitoring agent process. start sets the native library path property,
 * starts the SNMP query manager, reads a parent pid from the "ppid" system property and loads
 * polling configuration; startAgent then validates configuration, derives identity properties, and
 * builds the Kafka factories, topic listener, optional remote command executor, status sender and
 * poller; last, watchdog checks are registered. The fields hold these components so shutdown can
 * stop them. Shutdown is reached when stdin closes or sends quit/stop, or from a watcher thread
 * when the parent process disappears. start must run before watchParent, since ppid is set there.
 */
package net.nordarel.agent;

import com.google.common.hash.Hashing;
import com.typesafe.config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.commands.RemoteCommandExecutor;
import net.nordarel.agent.common.InstanceIdentity;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.common.Version;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.KafkaConsumerFactory;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.StatusSender;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.Poller;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.agent.watchdog.AutoRestart;
import net.nordarel.agent.watchdog.KafkaConsumerMonitor;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;
import net.nordarel.agent.watchdog.MemoryMonitor;
import net.nordarel.agent.watchdog.TopicListenerMonitor;
import net.nordarel.agent.watchdog.WatchDog;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

public class Agent {

    final private Logger              log  = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Empty until validateAndUpdateProperties derives it from HOME; it then identifies the agent
     * to Measurements, both Kafka factories, the listener, executor and poller, and feeds the NAME
     * hash fallback.
     */
    private       String              uuid = "";

    private KafkaProducerFactory  producerFactory;
    private KafkaConsumerFactory  consumerFactory;
    /**
     * Stays empty when the "ppid" system property is absent, in which case watchParent declines to
     * watch anything.
     */
    private String                ppid   = "";

    private RemoteCommandExecutor       remoteCommandExecutor;
    private SnmpQueryManager            snmp;
    private PollingConfigurationManager pollingConfigurationManager;
    private Poller                      poller;
    private StatusSender                statusSender;
    private TopicListener               topicListener;

    public void start(String [] args) throws Exception {

        // Initialize important library path
        String sigarPathProperty = System.getProperty("org.hyperic.sigar.path");
        // The path is only derived when none was passed in, so an explicit -D setting takes
        // precedence.
        if(sigarPathProperty == null) {
            String libPath = Utils.getSigarLibPath();
            System.setProperty("org.hyperic.sigar.path", libPath );
            log.info("Setting property org.hyperic.sigar.path=" + libPath);
        }

        // Started before startAgent because RemoteCommandExecutor and Poller are both handed this
        // instance at construction.
        snmp = new RealSnmpQueryManager();
        snmp.start();

        String ppidStr = System.getProperty("ppid");
        if(ppidStr != null) {
            ppid = ppidStr;
        }

        // Load the configuration and
        // initialize specific engines

        reloadPollingConfigurations();

        // Fire up Kafka producers and consumers
        try {
            // Relies on reloadPollingConfigurations having run first, since
            // pollingConfigurationManager is passed by reference to the executor and poller.
            startAgent();
        } catch (Exception e) {
            log.error("", e);
            // Any startup failure ends the process with status 123 after a 5 second pause, so that
            // an external supervisor can restart it as the message states.
            Utils.dualLogErr(log, "Could not start agent; exiting after a pause to let jsvc restart the process: "+e);
            Thread.sleep(5000L);
            System.exit(123);
        }

        // Reached only after startAgent returned, so topicListener is non-null for the two checks
        // that wrap it.
        WatchDog w = WatchDog.getInstance();
        w.addCheck(new TopicListenerMonitor(topicListener));
        w.addCheck(new AutoRestart(topicListener));
        w.addCheck(new MemoryMonitor());
        w.addCheck(KafkaConsumerMonitor.getInstance());
        w.addCheck(KafkaProducersMonitor.getInstance());
        w.start();
    }

    /**
     * Builds a new manager from a fresh config load and replaces the field; components built
     * earlier keep whichever instance they were given.
     */
    private void reloadPollingConfigurations()  {
        Config c = ConfigManager.load();
        this.pollingConfigurationManager = new PollingConfigurationManager(c);
    }

    // Read the most important derived configuration parameters,
    // check that they are present and update the system properties

    private void validateAndUpdateProperties() throws IOException {
        // Each missing required value logs and exits with status 1, so the code after these checks
        // and startAgent can assume all four are present.
        Config c = ConfigManager.load();

        String home      = System.getProperty("HOME");
        // hasPath is checked first so a missing key yields null here instead of an exception from
        // getString.
        String connect   = c.hasPath("nsg_connect") ? c.getString("nsg_connect") : null;
        String areaName  = c.hasPath("network.name") ? c.getString("network.name") : null;
        String region    = Utils.getMyRegion();


        if(home == null) {
            Utils.dualLogErr(log, "Missing required property HOME");
            System.exit(1);
        }

        // Derive the server UUID from the HOME directory
        uuid = InstanceIdentity.getServerUuid(home).toString();

        if(connect == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'nsg_connect'");
            System.exit(1);
        }

        if(areaName == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'network.name'");
            System.exit(1);
        }

        if(region == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'region'");
            System.exit(1);
        }

        // Creates HOME and any missing parents; an existing directory is left as is.
        Files.createDirectories(Paths.get(home));

        // Make sure NAME does not contain any illegal characters
        String sr = NSGZooKeeperPathSanitizer.sanitize(region);
        // REGION holds the sanitized form, which is also the region part of a derived NAME.
        System.setProperty("REGION", sr);
        String name = System.getProperty("NAME");
        // NAME resolution: an explicit NAME is sanitized and kept; otherwise
        // "agent-<region>-<HOSTNAME>"; otherwise "agent-<region>-<murmur3_32 hash of uuid>". For
        // example, region "east" and HOSTNAME "poll1" give "agent-east-poll1", if sanitizing
        // leaves "east" unchanged.
        if(name == null || name.isEmpty()) {
            String hostname = System.getenv("HOSTNAME");
            if (hostname == null || hostname.isEmpty()) {
                // uuid was assigned above, so the hash is taken over the server UUID string; the
                // hash prints as Guava's hexadecimal HashCode string.
                System.setProperty("NAME", "agent-" + sr + "-" + Hashing.murmur3_32().hashBytes(uuid.getBytes()) );
            } else {
                System.setProperty("NAME", "agent-" + sr + "-" + hostname);
            }
        }
        else
            System.setProperty("NAME", NSGZooKeeperPathSanitizer.sanitize(name));
    }

    private void startAgent() throws IOException {

        // Must run first: it sets uuid and the REGION and NAME properties that the lines below
        // read.
        validateAndUpdateProperties();

        Config c = ConfigManager.load();

        String home      = System.getProperty("HOME");
        // getString is called without hasPath because validateAndUpdateProperties already exited
        // when these keys were absent.
        String connect   = c.getString("nsg_connect");
        String areaName  = NSGZooKeeperPathSanitizer.sanitize(c.getString("network.name"));
        String region    = Utils.getMyRegion();

        Utils.dualMsg(log, "Starting NetSpyGlass Agent with parameters: " +
                " name=" + Utils.getMyName() +
                " network.name=" + areaName +
                " region=" + region +
                " nsg_connect=" + connect +
                " version=" + Version.getBuildId() +
                " emulator=" + Utils.isEmulator());

        Utils.dualMsg(log, "VAR_DIR=" + System.getProperty("VAR_DIR"));
        Utils.dualMsg(log, "LOG_DIR=" + System.getProperty("LOG_DIR"));
        Utils.dualMsg(log, "HOME=" + System.getProperty("HOME"));
        Utils.dualMsg(log, "CONFIG=" + System.getProperty("CONFIG"));

        // Gathers the agent's measurables under its uuid; the same object is shared with the topic
        // listener, status sender and poller.
        final Measurements measurements = new Measurements(uuid);

        // Record the agent's identity attributes as measurables

        measurements.add(new BaseMeasurable<>("tier", "NetSpyGlass", () -> 1));
        measurements.add(new BaseMeasurable<>("nsgVersion",  "NetSpyGlass", Version::getVersion));
        measurements.add(new BaseMeasurable<>("revision",    "NetSpyGlass", Version::getRevision));
        measurements.add(new BaseMeasurable<>("name", "NetSpyGlass", Utils::getMyName));
        measurements.add(new BaseMeasurable<>("areaName", "NetSpyGlass", () -> areaName));
        measurements.add(new BaseMeasurable<>("region", "NetSpyGlass", () -> region));
        measurements.add(new BaseMeasurable<>("role", "NetSpyGlass", () -> "agent"));
        measurements.add(new BaseMeasurable<>("connect", "NetSpyGlass", () -> connect));

        // Resolved once and captured in a final local, so this supplier keeps returning the
        // address found at startup.
        final String hostAddress = Utils.getHostAddress();
        measurements.add(new BaseMeasurable<>("hostAddress", "NetSpyGlass", () -> hostAddress));

        producerFactory =  new KafkaProducerFactory(uuid, home, areaName, connect);
        consumerFactory =  new KafkaConsumerFactory(uuid, home, areaName, connect);

        // A single producer with Long keys and agent-serialized values, shared by the remote
        // command executor and the poller.
        KafkaProducer<Long,Serializable> commonProducer =
                producerFactory.make(LongSerializer.class, NsgAgentSerdes.serializer());

        // Registering it lets the producers watchdog check cover this producer.
        KafkaProducersMonitor.getInstance().registerProducer("common    ", commonProducer);
        log.info("Created common Kafka producer");

        topicListener = new TopicListener(uuid, areaName, region, consumerFactory, measurements);

        // The static instance is published before start so code that looks it up finds the running
        // listener.
        TopicListener.setInstance(topicListener);

        topicListener.start();

        // Remote commands are on by default; only an explicit false for internal.commands.enable
        // skips the executor, leaving the field null.
        if(!c.hasPath("internal.commands.enable") || c.getBoolean("internal.commands.enable")) {
            remoteCommandExecutor =
                    new RemoteCommandExecutor(uuid, areaName, snmp, topicListener, commonProducer, pollingConfigurationManager);
            RemoteCommandExecutor.setInstance(remoteCommandExecutor);

            remoteCommandExecutor.start();
        }

        // Receives the producer factory rather than the common producer.
        statusSender = new StatusSender(areaName, measurements, producerFactory);


        // Keep trying until poller fires up or process is killed externally
        while(true) {
            // Retries immediately, with no pause, until both construction and start succeed; the
            // process is only left by an external kill.
            try {
                poller = new Poller(uuid, areaName, region, snmp, commonProducer, pollingConfigurationManager, measurements);
                poller.start();
                break;
            } catch(Exception e) {
                System.err.println("Can not connect to Kafka, will keep trying");
                log.warn("Can not connect to Kafka, will keep trying");
                // Non-null only when the constructor succeeded but start threw; it is shut down
                // and cleared so shutdown never touches a failed poller.
                if(poller != null) {
                    poller.shutdown();
                    poller = null;
                }
            }
        }

        // Flushed so a parent process reading stdout sees STARTED as soon as the poller runs.
        System.out.println("STARTED");
        System.out.flush();

    }

    /**
     * Each null check covers a component that was never created, such as the executor when
     * commands are disabled.
     */
    void shutdown() {
        System.out.println("Shutting down ");
        log.info("Shutting down");
        if(statusSender != null)
            statusSender.shutdown();
        if(snmp != null)
            snmp.shutdown();
        if(poller != null)
            poller.shutdown();
        if(remoteCommandExecutor != null)
            remoteCommandExecutor.shutdown();
        producerFactory.shutdown();
        log.info("done");
    }

    /*
     * Watch Stdin for commands, specifically stop/quit
     */
    public void waitForStopCommand() {
        // try-with-resources closes the reader, and with it System.in, on every exit from the
        // loop.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            while (true) {
                // A null line means end of stream, i.e. stdin was closed.
                String line = reader.readLine();
                log.info(line);
                if (line == null) {
                    log.warn("stdin was closed, stopping the server and exiting");
                    break;
                }
                // Lowercased, so "STOP" or "Quit" also match; the whole line must equal the word.
                line = line.toLowerCase();
                if ("quit".equals(line) || "stop".equals(line)) {
                    log.warn("Received command 'quit'; stopping server and exiting");
                    break;
                }
            }

        } catch (Exception e) {
            // An exception also falls through to shutdown and exit status 0.
            log.error("", e);
        }
        shutdown();
        System.exit(0);
    }

    // make sure that parent process is there, otherwise shutdown
    public void watchParent() {
        if(ppid == null || ppid.isEmpty()) {
            log.warn("We did not receive parent pid via properties, can not watch parent process");
            return;
        }

        log.info("Watching parent process pid="+ppid);

        // executor.shutdown lets the submitted watcher keep running but accepts no new tasks, so
        // the pool's only thread ends only when the watcher returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // The presence of /proc picks the watcher: a /proc/<pid> check when it exists, a kill -0
        // probe otherwise.
        File proc = new File("/proc");
        if(!proc.exists())
            executor.submit(this::watchProcessMacOSX);
        else
            executor.submit(this::watchProcessLinux);

        executor.shutdown();
    }

    // Probes the parent pid with "kill -0" every 10 seconds
    private void watchProcessMacOSX() {
        while(true) {
            try {
                // kill -0 sends no signal; its exit status is non-zero when the pid cannot be
                // signalled, which is taken as the parent having exited.
                Process process = Runtime.getRuntime().exec("kill -0 " + ppid);
                process.waitFor(10, TimeUnit.SECONDS);
                if (process.exitValue() != 0) {
                    log.warn("Parent process with pid=" + ppid + " has exited, terminating");
                    shutdown();
                    System.exit(0);
                }
                // Together with the wait above, the parent is probed roughly every 10 seconds.
                Thread.sleep(10000L);
            } catch (IOException e) {
                log.error("", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Checks every second that the parent's /proc entry still exists
    private void watchProcessLinux() {
        // This directory exists only while a process with that pid is alive.
        File procDir = new File("/proc/"+ppid);
        while(true) {
            try {
                if(!procDir.exists()) {
                    log.warn("Parent process with pid=" + ppid + " has exited, terminating");
                    shutdown();
                    System.exit(0);
                }
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and ends watching; other exceptions are logged
                // and the loop continues.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}
