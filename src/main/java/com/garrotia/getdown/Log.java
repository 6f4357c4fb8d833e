package com.garrotia.getdown;

import com.samskivert.util.Logger;

/**
 * Used to help with logging.
 */
public class Log
{
    /** The primary application logger. */
    public static final Logger log =
            Logger.getLogger("com.garrotia.getdown");
}
