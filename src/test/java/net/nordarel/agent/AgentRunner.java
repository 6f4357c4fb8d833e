/*
 * Writes a config file into a fresh temp dir, starts Main as a child JVM on the test's classpath,
 * and collects the child's merged stdout and stderr on a daemon thread. Tests then wait for lines,
 * write to its stdin, read log files from the dir, or get a ServerStandIn built from the same
 * config.
 */
package net.nordarel.agent;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.standin.ServerStandIn;

/**
 * Runs Main in a process of its own with a config of the test's (the example config with its own
 * area and region, plus the lines given), and reads what it prints.
 */
class AgentRunner implements AutoCloseable {
    final Path dir = Files.createTempDirectory("agent");
    final Config config;
    final Process process;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());

    AgentRunner(String configLines, String... properties) throws IOException {
        // Eight characters of a random UUID give this run its own area and region, so topics named
        // from them don't meet those of other agents.
        String id = UUID.randomUUID().toString().substring(0, 8);
        Path file = dir.resolve("agent.conf");
        // Keys that come after the include override it, so configLines such as region = null win
        // over both the example config and the generated names.
        Files.writeString(file, "include file(\"" + Paths.get("config/agent.conf").toAbsolutePath() + "\")\n"
                + "network.name = \"a" + id + "\"\nregion = \"r" + id + "\"\n" + configLines);
        config = ConfigFactory.parseFile(file.toFile()).resolve();
        // The arguments in properties come after these, so a repeated -D, such as the HOME of
        // connectsOverSsl, overrides the one set here.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                "-DHOME=" + dir.resolve("home"), "-DCONFIG=" + file, "-DLOG_DIR=" + dir));
        cmd.addAll(Arrays.asList(properties));
        cmd.add(Main.class.getName());
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The pipe must be drained or the child may block once its buffer fills; readLine gives
        // null when the child closes its output.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    output.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits for a printed line that contains text. */
    boolean waitFor(String text, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // A synchronizedList must be locked by hand while it is streamed; lines read before
            // this call count too.
            synchronized (output) {
                if (output.stream().anyMatch(l -> l.contains(text))) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    AgentRunner started() throws InterruptedException {
        if (!waitFor("STARTED", 60000)) {
            throw new IllegalStateException("agent did not start: " + output);
        }
        return this;
    }

    /** The exit code, once the process ends within timeoutMs. */
    int exitCode(long timeoutMs) throws InterruptedException {
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("agent did not exit: " + output);
        }
        return process.exitValue();
    }

    /**
     * Waits for the child to exit after the line is sent, so it suits only lines that end it, such
     * as stop or Quit.
     */
    int send(String line) throws IOException, InterruptedException {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
        return exitCode(30000);
    }

    String log(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    ServerStandIn server() {
        return new ServerStandIn(config);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
