package com.peldavik.runtime.memory;

/** The log category of memory management messages. */
public final class LogCategory {

  private LogCategory() {
  }
}
