/*
 * Resolves the direct buffer memory limit from the peldavik.maxDirectSize system property and uses
 * a 1 GiB default otherwise.
 */
package com.peldavik.runtime;

import com.peldavik.util.ByteSizes;
import com.peldavik.runtime.memory.LogCategory;
import com.peldavik.runtime.logging.Log;

import java.util.regex.Pattern;

public class DirectMemory {

  static final Pattern NUMA_CPU_PATTERN = Pattern
      .compile("NUMA (\\w+) CPU.*");

  public static long getMaxDirectSize() {
    try {
      String size = System.getProperty("peldavik.maxDirectSize");
      if (size != null) {
        return ByteSizes.parseBytes(size);
      }
    } catch (NumberFormatException e) {
    }

    // This is reached both when the property is absent and when it fails to parse, so both cases
    // log the same warning.
    Log.log(3, LogCategory.class,
        "Invalid command line, expected -Dpeldavik.maxDirectSize=<size>, configuring 1GiB");
    // 1024 * 1024 * 1024 = 1073741824 still fits in an int before it is widened to long.
    return 1 * 1024 * 1024 * 1024;
  }

}
