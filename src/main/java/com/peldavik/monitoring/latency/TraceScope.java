/*
 * Holds a label fixed at begin together with the start time. end records one count and the elapsed
 * time under that label.
 */
package com.peldavik.monitoring.latency;

/**
 * One timed operation; see LatencyMetric.begin.
 */
public class TraceScope {

    private final LatencyMetric metric;
    private final String label;
    private final long startNanos;

    TraceScope(LatencyMetric metric, String label, long startNanos) {
        this.metric = metric;
        this.label = label;
        this.startNanos = startNanos;
    }

    /**
     * Every call records the operation again, so one timed operation needs exactly one end.
     */
    public void end() {
        metric.record(label, startNanos);
    }
}
