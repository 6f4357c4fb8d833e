/*
 * Checks that a message sent through Log.log reaches a java.util.logging handler attached to the
 * logger of the package's name, and carries that logger name.
 */
package com.garrotia.getdown;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogTest {

    @Test
    void logsUnderGetdownName() {
        List<LogRecord> records = new ArrayList<>();
        Logger.getLogger("com.garrotia.getdown").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Log.log.info("hello");
        // Exactly one record assumes nothing else logs to that logger during the test; the handler
        // stays attached afterwards.
        assertEquals(1, records.size());
        assertEquals("com.garrotia.getdown", records.get(0).getLoggerName());
    }
}
