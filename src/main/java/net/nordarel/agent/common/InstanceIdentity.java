/*
 * Returns the UUID stored in the file when it exists, and otherwise writes a new random one there.
 * The method is synchronized on the class, so two threads in one process cannot both create a
 * UUID.
 */
package net.nordarel.agent.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The server UUID is made once and kept in HOME/server.uuid, so it stays the same on every start.
 */
public class InstanceIdentity {

    public static synchronized UUID getServerUuid(String home) throws IOException {
        Path file = Paths.get(home, "server.uuid");
        if (Files.exists(file)) {
            // Whitespace such as a trailing newline is trimmed. A file that does not hold a UUID
            // makes fromString throw IllegalArgumentException.
            return UUID.fromString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
        }
        UUID uuid = UUID.randomUUID();
        Files.createDirectories(file.getParent());
        Files.write(file, uuid.toString().getBytes(StandardCharsets.UTF_8));
        return uuid;
    }
}
