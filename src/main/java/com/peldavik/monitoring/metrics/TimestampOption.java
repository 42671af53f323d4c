package com.peldavik.monitoring.metrics;

import com.peldavik.jni.TimeUnits;

/**
 * Describes a metric that reports a point in time in the given unit.
 */
public class TimestampOption {

    private final String name;
    private final TimeUnits unit;
    private final String description;

    public TimestampOption(String name, TimeUnits unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
    }
}
