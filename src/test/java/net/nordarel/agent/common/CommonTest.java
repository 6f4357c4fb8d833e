package net.nordarel.agent.common;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonTest {

    @Test
    void sanitizeReplacesIllegalCharacters() {
        assertEquals("us_east_1 a.b", NSGZooKeeperPathSanitizer.sanitize("us/east\u00011 a.b"));
    }

    @Test
    void serverUuidIsKeptUnderHome() throws Exception {
        Path home = Files.createTempDirectory("home");
        Path other = Files.createTempDirectory("home");
        assertEquals(InstanceIdentity.getServerUuid(home.toString()), InstanceIdentity.getServerUuid(home.toString()));
        assertNotEquals(InstanceIdentity.getServerUuid(home.toString()), InstanceIdentity.getServerUuid(other.toString()));
    }

    @Test
    void latchAwaitsCountDownOrTimesOut() throws Exception {
        CountUpDownLatch latch = new CountUpDownLatch();
        latch.add(1);
        latch.countUp();
        long start = System.currentTimeMillis();
        assertFalse(latch.await(200));
        assertTrue(System.currentTimeMillis() - start >= 200);
        new Thread(() -> {
            latch.countDown();
            latch.countDown();
        }).start();
        assertTrue(latch.await(5000));
        latch.countDown();
        assertEquals(0, latch.getCount());
    }

    @Test
    void tableColumnsAreAligned() {
        StringWriter out = new StringWriter();
        Logger log = Logger.getLogger("table-test");
        log.addAppender(new WriterAppender(new PatternLayout("%m|%n"), out));
        Multimap<String, String> table = LinkedListMultimap.create();
        table.put("header", "name");
        table.put("header", "v");
        table.put("row", "a");
        table.put("row", "12345");
        TableFormatter.printKeyValuePairs(log, table);
        assertEquals("name  v    |\na     12345|\n", out.toString().replace(System.lineSeparator(), "\n"));
    }
}
