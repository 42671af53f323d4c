package com.peldavik.runtime.memory;

import com.peldavik.util.ByteSizes;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

/** The JVM's buffer pools, for crash reports. */
public final class BufferPools {

  /** One line a pool: its name, buffer count, used memory and total capacity. */
  public static String dumpState() {
    final StringBuilder state = new StringBuilder();
    for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
      state.append(pool.getName()).append(": count ").append(pool.getCount())
          .append(", used ").append(ByteSizes.formatBytes(pool.getMemoryUsed()))
          .append(", capacity ").append(ByteSizes.formatBytes(pool.getTotalCapacity()))
          .append("\n");
    }
    return state.toString();
  }
}
