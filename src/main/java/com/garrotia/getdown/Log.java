package com.garrotia.getdown;

import com.a.c.p;

/**
 * Used to help with logging.
 */
public class Log
{
    /** The primary application logger. */
    public static final p log =
            p.a("com.garrotia.getdown");
}
