/*
 * Holds TLS-related configuration. Loading the class sets a JDK system property that rejects
 * client-initiated renegotiation and reads the fingerprint algorithm option once.
 * filterDisabledAlgorithms rewrites a comma-separated list of disabled algorithms, and an instance
 * gathers command line arguments from its certificate sources in list order.
 */
package com.peldavik.runtime;

import com.google.common.collect.Lists;
import com.peldavik.config.BooleanOption;
import com.peldavik.config.StringOption;
import com.peldavik.monitoring.metrics.CertificateOption;
import com.peldavik.monitoring.metrics.TimestampOption;
import com.peldavik.jni.TimeUnits;
import com.peldavik.runtime.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SslConfig {

  static {
    // The JDK's list of disabled TLS algorithms stays as it is.
    System.setProperty(
        "jdk.tls.rejectClientInitiatedRenegotiation", "true");
  }

  /**
   * Option for the certificate expiration timestamp
   */
  private static final TimestampOption CERT_EXPIRATION_OPTION = new TimestampOption(
      "/certificate/expiration_timestamp", TimeUnits.SECONDS,
      "Timestamp of X509 certificate expiration");

  /**
   * Splits the list on commas, trims each entry and drops five exact entries, ignoring case, then
   * rejoins the rest with ", ". For example, "SSLv3, NULL,TLS_RSA_*" becomes "SSLv3". Entries are
   * matched whole, so a pattern only matches its literal text.
   */
  static String filterDisabledAlgorithms(String disabledAlgorithmsProperty) {
    final List<String> newDisabledAlgorithms = new ArrayList<>();
    // An empty input splits into one empty entry, which is kept, so the result is an empty string.
    String[] disabledAlgorithms = disabledAlgorithmsProperty.split(",");
    for (String alg : disabledAlgorithms) {
      final String trimmedAlg = alg.trim();
      if (!trimmedAlg.equalsIgnoreCase("NULL")
          && !trimmedAlg.equalsIgnoreCase(
              "rsa_pkcs1_sha1 usage HandshakeSignature")
          && !trimmedAlg.equalsIgnoreCase(
              "ecdsa_sha1 usage HandshakeSignature")
          && !trimmedAlg.equalsIgnoreCase(
              "dsa_sha1 usage HandshakeSignature")
          && !trimmedAlg.equalsIgnoreCase("TLS_RSA_*")) {
        newDisabledAlgorithms.add(trimmedAlg);
      }
    }
    return String.join(", ", newDisabledAlgorithms);
  }

  /**
   * The option is read once when the class loads, so later changes to it are not seen.
   */
  public static final String FINGERPRINT_ALGORITHM = new StringOption("certificates.fingerprintAlgorithm", "SHA-256")
      .getValue();

  private List<CliArgumentSource> certificateSources;

  public SslConfig(List<CliArgumentSource> certificateSources) {
    this.certificateSources = certificateSources;
  }

  public final static BooleanOption FORBID_PLAINTEXT_OPTION = new BooleanOption(
      "rpc.forbidPlaintextClients", false);

  private static char[] EMPTY_CHARS = new char[0];

  private static final CertificateOption CA_CERTS_OPTION = new CertificateOption(
      "/certificate/known_ca", "Configured CA Certificates");

  /**
   * Arguments are appended in source order. An IOException stops the loop and is logged, and the
   * arguments from earlier sources are still returned.
   */
  public List getCliArguments() {
    List ret = Lists.newArrayList();
    try {
      for (CliArgumentSource section : certificateSources) {
        ret.addAll(section.getCliArguments());
      }
    } catch (IOException e) {
      Log.log(4, this,
          "Failed to read SSL certificates for generating Client CLI arguments.", e);
    }
    return ret;
  }
}
