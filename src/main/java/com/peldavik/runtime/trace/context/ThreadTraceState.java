package com.peldavik.runtime.trace.context;

import com.peldavik.monitoring.latency.OpContext;

/** The trace context of the current thread's operation. */
public final class ThreadTraceState {

  private static final ThreadLocal<OpContext> current = new ThreadLocal<>();

  public static void set(OpContext context) {
    current.set(context);
  }

  public static void clear() {
    current.remove();
  }
}
