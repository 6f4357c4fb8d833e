/*
 * Sets each column's width to the longest cell in that column across all rows, header included. It
 * then logs the header row, followed by every other key's row in the multimap's key order.
 */
package net.nordarel.agent.common;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Logs a table kept as a multimap of rows: the "header" row first, then every other row, each
 * cell padded to the width of its column.
 */
public class TableFormatter {

    public static void printKeyValuePairs(Logger log, Multimap<String, String> table) {
        List<Integer> widths = new ArrayList<>();
        for (Collection<String> row : table.asMap().values()) {
            int i = 0;
            for (String cell : row) {
                // Rows can differ in length, so the widths list grows to fit the longest row.
                if (widths.size() <= i) {
                    widths.add(0);
                }
                widths.set(i, Math.max(widths.get(i), cell.length()));
                i++;
            }
        }
        // A table without a "header" key gets an empty collection here, which logs an empty line.
        log.info(formatRow(table.get("header"), widths));
        for (String key : table.keySet()) {
            if (!key.equals("header")) {
                log.info(formatRow(table.get(key), widths));
            }
        }
    }

    private static String formatRow(Collection<String> row, List<Integer> widths) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String cell : row) {
            // Left-justifies the cell with "%-Ns", so with width 5 "ab" becomes "ab   ".
            sb.append(String.format("%-" + widths.get(i) + "s", cell));
            // Two spaces separate the cells, and none follows the last cell.
            if (++i < row.size()) {
                sb.append("  ");
            }
        }
        return sb.toString();
    }
}
