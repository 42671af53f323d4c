package com.peldavik.runtime;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SslConfigTest {

  @Test
  public void filterDropsOnlyTheReEnabledAlgorithms() {
    assertEquals("SSLv3, RC4, MD5withRSA", SslConfig.filterDisabledAlgorithms(
        "SSLv3, NULL,RC4, rsa_pkcs1_sha1 usage HandshakeSignature, TLS_RSA_*, "
            + "ecdsa_sha1 usage HandshakeSignature, dsa_sha1 usage HandshakeSignature, MD5withRSA"));
  }

  @Test
  public void cliArgumentsJoinEverySource() {
    final CliArgumentSource failing = () -> {
      throw new IOException("unreadable");
    };
    final SslConfig config = new SslConfig(Arrays.asList(
        () -> Arrays.asList("--ca", "a.pem"), () -> Arrays.asList("--cert", "b.pem")));
    assertEquals(Arrays.asList("--ca", "a.pem", "--cert", "b.pem"), config.getCliArguments());
    final List partial = new SslConfig(Arrays.asList(() -> Arrays.asList("--ca"), failing))
        .getCliArguments();
    assertEquals(Arrays.asList("--ca"), partial);
  }
}
