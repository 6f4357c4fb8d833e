// Stand-in for the outside logging library the getdown Log names (com.a.c.p); the library itself
// cannot be had. p.a(name) gives a java.util.logging logger of that name.
package com.a.c;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class p extends Logger {

    private p(String name) {
        super(name, null);
    }

    /**
     * Registers the logger under name; where that name is taken, records go on to the logger that
     * holds it.
     */
    public static p a(String name) {
        p logger = new p(name);
        if (!LogManager.getLogManager().addLogger(logger)) {
            logger.setParent(Logger.getLogger(name));
        }
        return logger;
    }
}
