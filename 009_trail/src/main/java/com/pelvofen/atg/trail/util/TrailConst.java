package com.pelvofen.atg.trail.util;

import java.text.SimpleDateFormat;

/**
 * Date formats TrailUtil parses and prints with (shared instances, not thread-safe).
 */
public final class TrailConst
{
    public static final SimpleDateFormat SDF_23 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat SDF_19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat SDF_10 = new SimpleDateFormat("yyyy-MM-dd");
    /** Julian header timestamps to the millisecond; TrailUtil appends the microseconds. */
    public static final SimpleDateFormat SDF_JULIAN_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private TrailConst() {}
}
