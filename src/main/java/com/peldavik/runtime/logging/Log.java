package com.peldavik.runtime.logging;

/**
 * Writes log lines to standard error. Levels are syslog's: 0 (emergency) to 7 (debug).
 */
public final class Log {

  /**
   * Writes "<level> Source: message", where source is a class or an object (none for null) and
   * the message is format filled in with args. A Throwable among args also prints its stack trace.
   */
  public static void log(int level, Object source, String format, Object... args) {
    final String name = source == null ? ""
        : (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName() + ": ";
    // Without args the text is printed as it is, so a '%' in it needs no escaping.
    final String message = args.length == 0 ? format : String.format(format, args);
    System.err.println("<" + level + "> " + name + message);
    for (Object arg : args) {
      if (arg instanceof Throwable) {
        ((Throwable) arg).printStackTrace();
      }
    }
  }

  public static void flush() {
    System.err.flush();
  }
}
