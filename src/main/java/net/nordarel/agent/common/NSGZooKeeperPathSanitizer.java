package net.nordarel.agent.common;

/**
 * Replaces the characters ZooKeeper does not allow in a node name ('/', control characters and
 * the reserved unicode ranges) with '_'.
 */
public class NSGZooKeeperPathSanitizer {

    public static String sanitize(String name) {
        return name.replaceAll("[/\\u0000-\\u001F\\u007F-\\u009F\\uD800-\\uF8FF\\uFFF0-\\uFFFF]", "_");
    }
}
