package com.peldavik.runtime;

import java.nio.file.AccessDeniedException;

/** The user may not access a file or directory. */
public class PermissionDeniedException extends AccessDeniedException {

  public PermissionDeniedException(String message) {
    super(message);
  }
}
