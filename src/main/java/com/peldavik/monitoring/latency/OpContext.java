/*
 * Holds a metric and a start time so that the operation's label can be chosen when it ends.
 */
package com.peldavik.monitoring.latency;

/**
 * A thread's timed operation; see LatencyMetric.newContext.
 */
public class OpContext {

    private final LatencyMetric metric;
    private final long startNanos;

    OpContext(LatencyMetric metric, long startNanos) {
        this.metric = metric;
        this.startNanos = startNanos;
    }

    /**
     * Each call records one more count and the time elapsed since creation.
     */
    public void end(String label) {
        metric.record(label, startNanos);
    }
}
