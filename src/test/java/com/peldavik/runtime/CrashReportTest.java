/*
 * Tests the text CrashReport builds from a release version and a throwable, the uncaught-error
 * handler run in a child JVM, and how DirectMemory reads its size limit from a system property.
 * The report helper asserts the release-version line that every report carries, so each test
 * checks only the part tied to its cause. Recognised causes such as memory limits, assertions,
 * permission and connection failures get advice and a short message, while other throwables get
 * the exception chain plus buffer-pool and thread-state dumps.
 */
package com.peldavik.runtime;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CrashReportTest {

  /**
   * The report text is passed as the assertion message, so a missing release line shows the whole
   * report in the failure.
   */
  private static String report(Throwable cause) {
    final String report = CrashReport.createCrashReport("1.0", cause);
    assertTrue(report, report.contains("Release version: 1.0\n"));
    return report;
  }

  @Test
  public void eachKindOfCauseGetsItsAdvice() {
    assertTrue(report(new OutOfMemoryError("Java heap space")).contains("heap memory limit"));
    // The 1.00 GiB figure matches the 1L << 30 fallback that the last test checks for
    // DirectMemory.
    assertTrue(report(new OutOfMemoryError("Direct buffer memory"))
        .contains("buffer memory limit of the process was 1.00 GiB"));
    assertTrue(report(new OutOfMemoryError("Metaspace")).contains("Unknown reason"));
    final String assertion = report(new AssertionError("invariant"));
    assertTrue(assertion.contains("failed assertion. Detailed reason: invariant"));
    assertTrue(assertion.contains("exception: java.lang.AssertionError: invariant"));
    assertTrue(report(new PermissionDeniedException("/data"))
        .contains("following error gracefully:\n/data.\nPlease check permissions"));
    assertTrue(report(new ConnectException("refused")).contains("gracefully: refused\n"));
    final String network = report(new IOException("rpc failed", new ConnectException("down")));
    assertTrue(network.contains("gracefully: rpc failed\nroot cause: java.net.ConnectException: down"));
    // A handled network failure prints its cause chain but no system-state dump.
    assertFalse(network.contains("BUFFER POOL"));
  }

  @Test
  public void unexpectedErrorsDumpStacksAndSystemState() {
    final String report = report(new IllegalStateException("broken", new RuntimeException("inner")));
    assertTrue(report.contains("terminated itself unexpectedly"));
    assertTrue(report.contains("exception: java.lang.IllegalStateException: broken\n"));
    assertTrue(report.contains("root cause: java.lang.RuntimeException: inner"));
    assertTrue(report.contains("Release version: 1.0\nJVM version: "));
    assertTrue(report.contains("--- BUFFER POOL ---\n"));
    assertTrue(report.contains("\ndirect: count "));
    assertTrue(report.contains("--- THREAD STATES ---"));
  }

  public static class Crashing {
    public static void main(String[] args) {
      // Runs in its own JVM because the handler halts the process, so the println below must never
      // run.
      CrashHandler.handleUncaught(new IllegalStateException("child crashed"));
      System.out.println("still running");
    }
  }

  @Test
  public void handlerReportsAndHaltsTheProcess() throws Exception {
    final Process child = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        Crashing.class.getName()).start();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Stdout is read to end of stream before stderr, and the empty-output check below then shows
    // that the println never ran before exit status 1.
    child.getInputStream().transferTo(out);
    final String err = new String(child.getErrorStream().readAllBytes());
    assertTrue(child.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, child.exitValue());
    assertEquals("", out.toString());
    assertTrue(err, err.contains("A fatal error occurred at "));
    assertTrue(err, err.contains("<0> ----"));
    assertTrue(err, err.contains("exception: java.lang.IllegalStateException: child crashed"));
  }

  @Test
  public void maxDirectSizeComesFromItsProperty() {
    // The finally block clears the property so later tests see no override.
    try {
      System.setProperty("peldavik.maxDirectSize", "2g");
      // "2g" gives 2 << 30 bytes, and the unparsable "two" falls back to 1 GiB instead of
      // throwing.
      assertEquals(2L << 30, DirectMemory.getMaxDirectSize());
      System.setProperty("peldavik.maxDirectSize", "two");
      assertEquals(1L << 30, DirectMemory.getMaxDirectSize());
    } finally {
      System.clearProperty("peldavik.maxDirectSize");
    }
  }
}
