/*
 * Checks that loading SslConfig keeps NULL in the JDK's jdk.tls.disabledAlgorithms, and that
 * getCliArguments joins each CliArgumentSource's list in order.
 */
package com.peldavik.runtime;

import org.junit.Test;

import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SslConfigTest {

  @Test
  public void loadingLeavesTheJdksDisabledTlsAlgorithmsAlone() throws Exception {
    // Class.forName forces the static initializer to run before the property is read.
    Class.forName(SslConfig.class.getName());
    assertTrue(Security.getProperty("jdk.tls.disabledAlgorithms").contains("NULL"));
  }

  @Test
  public void cliArgumentsJoinEverySource() {
    final CliArgumentSource failing = () -> {
      throw new IOException("unreadable");
    };
    final SslConfig config = new SslConfig(Arrays.asList(
        () -> Arrays.asList("--ca", "a.pem"), () -> Arrays.asList("--cert", "b.pem")));
    assertEquals(Arrays.asList("--ca", "a.pem", "--cert", "b.pem"), config.getCliArguments());
    // A source that throws IOException is skipped, and arguments already gathered are kept.
    final List partial = new SslConfig(Arrays.asList(() -> Arrays.asList("--ca"), failing))
        .getCliArguments();
    assertEquals(Arrays.asList("--ca"), partial);
  }
}
