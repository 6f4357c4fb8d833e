// Stand-in for the outside logging library the getdown Log names (com.a.c.p); the library itself
// cannot be had. p.a(name) gives a java.util.logging logger of that name.
package com.a.c;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class p extends Logger {

    private p(String name) {
        super(name, null);
    }

    public static synchronized p a(String name) {
        Logger known = LogManager.getLogManager().getLogger(name);
        if (known instanceof p) {
            return (p) known;
        }
        p logger = new p(name);
        LogManager.getLogManager().addLogger(logger);
        return logger;
    }
}
