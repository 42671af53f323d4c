/*
 * Pairs each metric unit with a java.util.concurrent TimeUnit and converts elapsed nanoseconds
 * into that unit.
 */
package com.peldavik.jni;

import java.util.concurrent.TimeUnit;

/**
 * Units in which metrics report times.
 */
public enum TimeUnits {
    SECONDS(TimeUnit.SECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS);

    private final TimeUnit unit;

    TimeUnits(TimeUnit unit) {
        this.unit = unit;
    }

    /**
     * The result is truncated: 1,999 ns gives 1 microsecond and 999 ns gives 0.
     */
    public long fromNanos(long nanos) {
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }
}
