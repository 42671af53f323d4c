package com.peldavik.monitoring.latency;

import com.peldavik.jni.TimeUnits;
import com.peldavik.runtime.trace.context.ThreadTraceState;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts operations and sums their latency in the metric's unit, per label.
 */
public class LatencyMetric {

    public static final TimeUnits DEFAULT_UNIT = TimeUnits.MICROSECONDS;

    private final String name;
    private final String description;
    private final TimeUnits unit;
    /** Per label: the number of operations and their summed latency. */
    private final Map<String, long[]> totals = new HashMap<>();

    public LatencyMetric(String name, String description, TimeUnits unit) {
        this.name = name;
        this.description = description;
        this.unit = unit;
    }

    /** Starts timing one operation; its end records it under label. */
    public TraceScope begin(String label) {
        return new TraceScope(this, label, System.nanoTime());
    }

    /** Starts timing an operation on this thread whose label is given at its end. */
    public OpContext newContext() {
        final OpContext context = new OpContext(this, System.nanoTime());
        ThreadTraceState.set(context);
        return context;
    }

    synchronized void record(String label, long startNanos) {
        final long[] total = totals.computeIfAbsent(label, l -> new long[2]);
        total[0]++;
        total[1] += unit.fromNanos(System.nanoTime() - startNanos);
    }

    public synchronized long getCount(String label) {
        return totals.getOrDefault(label, new long[2])[0];
    }

    public synchronized long getTotalLatency(String label) {
        return totals.getOrDefault(label, new long[2])[1];
    }
}
