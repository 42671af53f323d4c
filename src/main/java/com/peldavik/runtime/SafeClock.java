/*
 * Supplies wall-clock milliseconds from the synchronized TimeSource. It falls back to
 * System.currentTimeMillis and logs the reason whenever no source is set or the source throws a
 * RuntimeException.
 */
package com.peldavik.runtime;

import com.peldavik.runtime.logging.Log;

/** Clock backed by the synchronized time source, falling back to system time. */
public final class SafeClock {

  private static TimeSource timeSource = null;

  private static TimeSource getTimeSource() {
    if (timeSource == null) {
      throw new RuntimeException("TimeSync not initialized!");
    }
    return timeSource;
  }

  public static long currentTimeMillis() {
    try {
      return getTimeSource().currentTimeMillis();
    } catch (RuntimeException e) {
      Log.log(7, SafeClock.class,
          "No TimeSync yet, using system time. Error was: %s", new Object[] {e});
      return System.currentTimeMillis();
    }
  }
}
