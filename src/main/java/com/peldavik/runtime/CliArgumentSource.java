package com.peldavik.runtime;

import java.io.IOException;
import java.util.List;

public interface CliArgumentSource {
  /**
   * Returns command line arguments that describe the data of this source.
   **/
  List getCliArguments() throws IOException;

}
