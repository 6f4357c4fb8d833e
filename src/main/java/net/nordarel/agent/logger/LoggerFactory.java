/*
 * Sends log4j loggers to rolling files in the directory named by the LOG_DIR system property. When
 * that property is absent, no file appenders are made. init points the root logger at agent.log
 * and error.log, removes the CONSOLE appender, and routes a fixed set of Kafka loggers to
 * kafka.log. getLogger does the same for any named logger, defaulting to agent.log. Appenders are
 * cached by file name, so loggers naming the same file share one appender. Each getLogger call
 * turns off additivity and sets the level, even when no files are used.
 */
package net.nordarel.agent.logger;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.nordarel.agent.common.Utils;

import org.apache.log4j.Appender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;

public class LoggerFactory
{
    private static final String INFO_PATTERN = "%d{ISO8601} %-5p %-20.20t [%25.25C{1.}]: %m%n";
    private static final String ERROR_PATTERN = "%d{ISO8601} %-5p %-20.20t [%-20C{1}:%-3L]: %m%n";

    /**
     * Each file rolls over at 20MB and keeps up to 20 backups.
     */
    private final static int     maxBackupIndex = 20;
    private final static String  maxFileSize = "20MB";

    /**
     * This is read once when the class loads. A null value turns off every file appender in this
     * class.
     */
    @Nullable
    private static final String       logsDir = findLogDir();

    /**
     * The map is keyed by file name, so the first request for a file fixes its level threshold.
     * For example, getLogger("x", Level.DEBUG, "agent.log") after agent.log exists reuses the
     * INFO-threshold appender.
     */
    private static final Map<String, RollingFileAppender> appenders = new ConcurrentHashMap<>();

    public static void init() {
        if (logsDir == null)
            return;

        redirectRootLogger();
        Logger.getRootLogger().info("LOGS_DIR=" + logsDir + ", maxBackupIndex=" + maxBackupIndex + ", maxFileSize=" + maxFileSize);

        // These loggers have additivity turned off, so their events reach only kafka.log and not
        // the root logger's files.
        switchAppenders("kafka", Level.INFO, "kafka.log");
        switchAppenders("org.apache.kafka", Level.INFO, "kafka.log");
        switchAppenders("kafka.controller", Level.INFO, "kafka.log");
        switchAppenders("state.change.logger", Level.INFO, "kafka.log");
        switchAppenders("kafka.request.logger", Level.INFO, "kafka.log");
        switchAppenders("kafka.authorizer.logger", Level.INFO, "kafka.log");
        switchAppenders("org.apache.kafka.clients.consumer.ConsumerConfig", Level.INFO, "kafka.log");
    }

    public static Logger getLogger(String loggerName) {
        return getLogger(loggerName, Level.INFO, "agent.log");
    }

    public static Logger getLogger(String loggerName, String fileName) {
        return getLogger(loggerName, Level.INFO, fileName);
    }

    public static Logger getLogger(String loggerName, Level level, String fileName) {
        return switchAppenders(loggerName, level, fileName);
    }

    private static Logger switchAppenders(String loggerName, Level level, String fileName) {

        Logger log = Logger.getLogger(loggerName);
        // Without additivity, events stop at this logger's own appenders and are not also written
        // through the root logger's files.
        log.setAdditivity(false);
        log.setLevel(level);
        return switchAppenders(log, level, fileName);
    }

    private static Logger switchAppenders(Logger log, Level level, String fileName) {
        if (logsDir == null)
            return log;

        // If the logger already has an appender named after the file, it is left as it is, so
        // repeated calls with the same name and file change nothing.
        Enumeration allAppenders = log.getAllAppenders();
        while (allAppenders.hasMoreElements()) {
            Appender app = (Appender) allAppenders.nextElement();
            if (app.getName().equals(fileName)) {
                return log;
            }
        }

        RollingFileAppender appender = appender(fileName, INFO_PATTERN, level);
        switchAppenders(log, appender);
        return log;
    }

    @Nullable
    private static RollingFileAppender appender(String fileName, String pattern, Level level) {
        // computeIfAbsent stores nothing when the function returns null, so a file that failed to
        // open is tried again on the next request.
        return appenders.computeIfAbsent(fileName, k -> makeAppenderAndRoll(fileName, pattern, level));
    }

    @Nullable
    private static RollingFileAppender makeAppenderAndRoll(String fileName, String pattern, Level level) {
        try {
            EnhancedPatternLayout layout = new EnhancedPatternLayout(pattern);
            // The last argument opens the file in append mode.
            RollingFileAppender appender = new RollingFileAppender(layout, logsDir + File.separator + fileName, true);

            appender.setName(fileName);
            appender.setMaxBackupIndex(maxBackupIndex);
            appender.setMaxFileSize(maxFileSize);
            appender.setThreshold(level);
            // Rolling over at creation moves any existing file to the first backup, so each start
            // writes to a fresh file.
            appender.rollOver();

            return appender;

        } catch (IOException e) {
            Logger.getRootLogger().error("Can not create log file '" + fileName +"': " + e);
        }

        return null;
    }

    /**
     * The logger ends up with exactly the given non-null appenders. For example, a logger with a
     * console appender that is asked for agent.log loses the console appender and gains agent.log.
     */
    private static void switchAppenders(Logger logger, Appender ... appendersToAdd) {

        // remove old appenders
        Set<Appender> oldAppenders = Sets.newHashSet(Collections.list(logger.getAllAppenders()));
        Set<Appender> newAppenders = Sets.newHashSet(Arrays.asList(appendersToAdd));

        // The difference is a view over copied sets, so removing appenders from the logger does
        // not disturb the iteration.
        Set<Appender> toRemove = Sets.difference(oldAppenders, newAppenders);

        toRemove.forEach(logger::removeAppender);

        // add new appenders
        for (Appender appender: appendersToAdd) {
            if (appender == null) continue;

            logger.addAppender(appender);

            if (appender instanceof RollingFileAppender) {
                RollingFileAppender ra = (RollingFileAppender) appender;
                // These messages are printed only when the debug level is above 1.
                if (Utils.getDebugLevel() > 1) {
                    Logger.getLogger(LoggerFactory.class).info("Redirecting log: " + logger.getName() + " -> " + ra.getFile() + "; level=" + ra.getThreshold());
                }
            }
            if (appender instanceof SyslogAppender) {
                SyslogAppender sa = (SyslogAppender) appender;
                if (Utils.getDebugLevel() > 1) {
                    Logger.getLogger(LoggerFactory.class).info("Redirecting log: " + logger.getName() + " -> syslog on " + sa.getSyslogHost() + "; level=" + sa.getThreshold());
                }
            }
        }
    }

    private static void redirectRootLogger() {
        if (logsDir == null)
            return;

        // These appenders are made directly instead of through the cache, so each call rolls both
        // files. error.log has an ERROR threshold and receives only ERROR and FATAL events.
        RollingFileAppender fileInfo = makeAppenderAndRoll("agent.log", INFO_PATTERN, Level.INFO);
        RollingFileAppender fileError = makeAppenderAndRoll("error.log", INFO_PATTERN, Level.ERROR);

        // A file that could not be made has no appender to keep; the error above reports it.
        if (fileInfo != null) appenders.put("agent.log", fileInfo);
        if (fileError != null) appenders.put("error.log", fileError);

        Logger rl = Logger.getRootLogger();
        rl.addAppender(fileInfo);
        rl.addAppender(fileError);

        removeConsoleLog();
    }

    private static void removeConsoleLog() {
        Logger rl = Logger.getRootLogger();
        // Only an appender named CONSOLE is removed. Other console appenders stay on the root
        // logger.
        rl.removeAppender("CONSOLE");
    }

    /**
     * Returns null when the LOG_DIR property is not set.
     */
    public static String findLogDir() {
        return System.getProperty("LOG_DIR");
    }
}
