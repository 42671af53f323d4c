/*
 * Builds the text of a crash report for a fatal throwable. The report starts with a header holding
 * the time and release version. A type check then picks one section: memory advice for
 * OutOfMemoryError, assertion details, file permission hints, a short note for network errors, or
 * a full dump for anything else. The full dump covers the stack traces, the JVM and OS properties,
 * the buffer pool state and all thread stacks. Any exception while building the report is turned
 * into a one-line fallback string, so callers always get text back.
 */
package com.peldavik.runtime;

import com.google.common.collect.Lists;
import com.peldavik.util.ByteSizes;
import com.peldavik.util.TimeFormat;
import com.peldavik.runtime.memory.BufferPools;

import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.file.AccessDeniedException;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;

public class CrashReport {

  /**
   * Gives a timestamp such as "Mar 05 14:03:07.123"; it has no year and no zone.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
      .ofPattern("MMM dd HH:mm:ss.SSS");

  /**
   * Builds a crash report with system information and the stack trace of the
   * given error.
   *
   * @param releaseVersion the release version included in the report
   * @param cause the error that terminated the service
   * @return the serialized report
   */
  public static String createCrashReport(String releaseVersion, Throwable cause) {
    final StringBuilder report = new StringBuilder();
    // SafeClock falls back to system time, so a report can still be stamped before time sync is
    // set up.
    final long time = SafeClock.currentTimeMillis();
    final String formattedTime = TimeFormat.formatEpochMillis(time,
        TIMESTAMP_FORMAT);
    report.append("----------------------------------------------------------------\n");
    report.append("A fatal error occurred at " + formattedTime + "(" + time
        + ").\n");
    report.append("Release version: " + releaseVersion + "\n");
    try {
      // The branches are tested in order and the first match wins. For example, an IOException
      // whose direct cause is a ConnectException fails the first four checks, then matches through
      // isNetworkProblem and gets only the short generic section.
      if (cause instanceof OutOfMemoryError) {
        appendOutOfMemoryInfo(cause, report);
      } else if (cause instanceof AssertionError) {
        appendAssertionInfo(cause, report);
      } else if (cause instanceof AccessDeniedException) {
        appendAccessDeniedInfo((AccessDeniedException) cause, report);
      } else if (cause instanceof SocketException
          || cause instanceof BindException
          || cause instanceof ConnectException || isNetworkProblem(cause)) {
        appendGenericErrorInfo(cause, report);
      } else {
        appendUnexpectedErrorInfo(releaseVersion, cause, report);
      }
      return report.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return "Could not write crash report for service, " + releaseVersion + ","
          + cause + " due to " + e;
    }
  }

  private static boolean isNetworkProblem(Throwable cause) {
    // Only one level of cause is examined, so a SocketException nested two levels deep falls
    // through to the unexpected-error branch.
    return cause.getCause() != null
        && (cause.getCause() instanceof SocketException
            || cause.getCause() instanceof BindException
            || cause.getCause() instanceof ConnectException);
  }

  private static void appendAccessDeniedInfo(AccessDeniedException cause,
      StringBuilder report) {
    report
        .append("Your service is terminating as it cannot handle the following error gracefully:\n"
            + cause.getMessage() + ".\n");
    report
        .append("Please check permissions of the file or directory for user 'peldavik'.\n");
  }

  /**
   * Prints the throwable and its direct cause with their frames; causes deeper than one level are
   * never printed.
   */
  private static void appendStackTrace(Throwable cause, StringBuilder report) {
    report.append("exception: ").append(cause.toString()).append("\n");
    StackTraceElement[] stack = cause.getStackTrace();
    for (StackTraceElement stackTraceElement : stack) {
      report.append(stackTraceElement.toString()).append("\n");
    }
    if (cause.getCause() != null) {
      report.append("\nroot cause: ").append(cause.getCause()).append("\n");
      stack = cause.getCause().getStackTrace();
      for (StackTraceElement stackTraceElement : stack) {
        report.append(stackTraceElement.toString()).append("\n");
      }
    }
  }

  private static void appendOutOfMemoryInfo(Throwable cause,
      StringBuilder report) {
    report
        .append("This service exceeded its memory limit and is terminating. ");
    report.append("Detailed reason: " + cause.getMessage() + "\n");
    // The branch is chosen by case-sensitive substrings of the JVM's message: "Java heap space"
    // contains "heap", and "Direct buffer memory" contains "Direct". A null message always lands
    // in the unknown branch.
    if (cause.getMessage() != null && cause.getMessage().contains("heap")) {
      // maxMemory is the heap ceiling the JVM will try to use, not the heap currently in use.
      long currentSize = Runtime.getRuntime().maxMemory();
      report.append("The heap memory limit of the process was "
          + ByteSizes.formatBytes(currentSize) + " (" + currentSize
          + " bytes).\n");
      report
          .append("Please increase its heap memory limit by 10%-20% by setting ");
      report
          .append("MAX_MEM_<servicetype> in the respective systemd unit or its drop-in.\n");
      report
          .append("Cluster deployed pre-3.x may have the setting in /etc/default/peldavik.\n");
      report
          .append("Please refer to the documentation on memory settings for more details.\n");
    } else if (cause.getMessage() != null
        && cause.getMessage().contains("Direct")) {
      // This comes from the peldavik.maxDirectSize property, or 1 GiB when that property is
      // missing or invalid.
      long currentSize = DirectMemory.getMaxDirectSize();
      report.append("The buffer memory limit of the process was "
          + ByteSizes.formatBytes(currentSize) + " (" + currentSize
          + " bytes).\n");
      report
          .append("Please increase its direct buffer memory limit by 10%-20% by setting ");
      report
          .append("MAX_BUFFER_<servicetype> in the respective systemd unit or its drop-in.\n");
      report
          .append("Cluster deployed pre-3.x may have the setting in /etc/default/peldavik.\n");
      report
          .append("Please refer to the documentation on memory settings for more details.\n");
    } else {
      report.append("Unknown reason, can't give recommendations: "
          + cause.getMessage() + "\n");
    }
  }

  private static void appendAssertionInfo(Throwable cause,
      StringBuilder report) {
    report
        .append("This service self-terminated due to a failed assertion. Detailed reason: "
            + cause.getMessage() + "\n");
    report
        .append("The last log lines above may contain enough information to rectify the problem.\n");
    report
        .append("If not, please send an email to support@vendor.example that includes");
    report.append(" this report.\n\n");
    report.append("\n");
    // This names the thread building the report, which is the thread that called the crash
    // handler.
    report.append("thread: " + Thread.currentThread().getName() + " ("
        + Thread.currentThread().getId() + ")\n");
    appendStackTrace(cause, report);
  }

  private static void appendGenericErrorInfo(Throwable e,
      StringBuilder report) {
    report
        .append("Your service is terminating because it can't handle the following error gracefully: "
            + e.getMessage() + "\n");
    if (e.getCause() != null) {
      report.append("root cause: ").append(e.getCause()).append("\n");
    }
  }

  private static void appendUnexpectedErrorInfo(String releaseVersion,
      Throwable cause, StringBuilder report) {
    report
        .append("We are sorry, but your service has terminated itself unexpectedly.\n");
    report
        .append("To report this, please send an email to support@vendor.example that includes");
    report.append(" this crash report.\n\n\n");
    report.append("thread: " + Thread.currentThread().getName() + " ("
        + Thread.currentThread().getId() + ")\n");
    appendStackTrace(cause, report);
    appendSystemState(releaseVersion, report);
  }

  /**
   * A separate try/catch keeps the header and stack trace already appended when dumping the system
   * state fails.
   */
  private static void appendSystemState(String releaseVersion, StringBuilder report) {
    try {
      report.append("Release version: ").append(releaseVersion).append("\n");
      report.append("JVM version: ").append(
          System.getProperty("java.version")).append(" ").append(
          System.getProperty("java.vendor")).append(" on ").append(
          System.getProperty("os.name")).append(" ").append(
          System.getProperty("os.version")).append("\n");
      report.append("\n--- BUFFER POOL ---\n");
      report.append(BufferPools.dumpState());
      report.append("\n--- THREAD STATES ---\n");
      Collection<String> parkedThreads = Lists.newArrayList();
      Collection<String> sleepingThreads = Lists.newArrayList();
      // getAllStackTraces is a snapshot, so threads that start or finish afterwards are not shown.
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread
          .getAllStackTraces().entrySet()) {
        // Threads with an empty stack skip classification and are printed with their header only.
        if (entry.getValue() != null && entry.getValue().length > 0) {
          String firstMethod = String.valueOf(entry.getValue()[0]);
          // Parked and sleeping threads are only listed by name, without
          // their stacks.
          if (firstMethod.contains("Unsafe.park")
              || firstMethod.contains("EPollArrayWrapper.epollWait")
              || firstMethod.contains("Object.wait")) {
            parkedThreads.add(entry.getKey().getName());
            continue;
          } else if (firstMethod.contains("Thread.sleep")) {
            sleepingThreads.add(entry.getKey().getName());
            continue;
          }
        }
        report.append("thread: " + entry.getKey().getName() + " ("
            + entry.getKey().getId() + ")\n");
        report.append("\n");
        for (StackTraceElement stackTraceElement : entry.getValue()) {
          report.append(stackTraceElement.toString());
          report.append("\n");
        }
        report.append("\n");
      }
      // The parked and sleeping lists come after all full stacks, in the order the snapshot map
      // returned them.
      report.append("\n--- PARKED THREADS ---\n");
      for (String name : parkedThreads) {
        report.append("thread: ").append(name);
        report.append("\n\n");
      }
      report.append("\n--- SLEEPING THREADS ---\n");
      for (String name : sleepingThreads) {
        report.append("thread: ").append(name);
        report.append("\n\n");
      }
      report
          .append("----------------------------------------------------------------\n");
    } catch (Exception e) {
      e.printStackTrace();
      report.append("Could not dump stacktraces for service, " + releaseVersion
          + " due to " + e);
    }

  }

}
