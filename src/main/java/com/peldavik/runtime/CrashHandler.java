/*
 * Funnels uncaught throwables into one lazily created, process-wide handler. Without a listener it
 * writes a crash report to stderr and the log, then halts the JVM with exit status 1. With a
 * listener it hands the throwable over and does not halt.
 */
package com.peldavik.runtime;

import com.peldavik.runtime.logging.Log;

import java.util.concurrent.atomic.AtomicReference;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private static final AtomicReference<CrashHandler> instance = new AtomicReference<>();

  public static void handleUncaught(Throwable error) {
    getInstance().uncaughtException(Thread.currentThread(), error);
  }

  public static Thread.UncaughtExceptionHandler getDefaultHandler() {
    return getInstance();
  }

  private final CrashListener listener;

  private CrashHandler(CrashListener listener) {
    this.listener = listener;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    if (listener == null) {
      try {
        reportAndHalt(e);
      } finally {
        // Halting in finally stops the process even if building or writing the report throws; halt
        // also skips shutdown hooks.
        Runtime.getRuntime().halt(1);
      }
    } else {
      listener.onCrash(e);
    }

  }

  private void reportAndHalt(Throwable e) {
    String report = CrashReport.createCrashReport("4.8 (a81437a1ae3)",
        e);

    System.err.flush();
    System.out.flush();
    System.err.println(report);
    System.err.flush();

    Log.log(0, null, report);
    Log.flush();
  }

  private static CrashHandler getInstance() {
    CrashHandler handler = instance.get();
    if (handler == null) {
      // compareAndSet means that when several first callers race, only one instance is stored, and
      // each caller re-reads the stored one.
      instance.compareAndSet(null, new CrashHandler(null));
      handler = instance.get();
    }

    return handler;
  }

}
