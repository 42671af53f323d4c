package com.peldavik.runtime;

import com.peldavik.jni.ErrorStatus;
import com.peldavik.jni.PosixError;

import java.io.IOException;

/**
 * An IOException that carries either a plain message or a native ErrorStatus. With a status, the
 * message and POSIX error are derived from it on each call.
 */
public class ServiceException extends IOException {

  protected final ErrorStatus status;

  protected final String message;

  protected ServiceException(String message) {
    super();
    this.message = message;
    this.status = null;
  }

  protected ServiceException(ErrorStatus status) {
    super();
    this.message = status.getErrorMessage();
    this.status = status;
  }

  public PosixError getPosixError() {
    if (status != null) {
      return status.getPosixError();
    }

    // Exceptions built from a plain message report no POSIX error rather than null.
    return PosixError.POSIX_ERROR_NONE;
  }

  @Override
  public String getMessage() {
    if (status != null) {
      // This produces text such as "TYPE/POSIX: message / details", and the "/POSIX" part is left
      // out when the status holds POSIX_ERROR_NONE.
      return status.getErrorType().toString() + (status.getPosixError() == PosixError.POSIX_ERROR_NONE ? ""
          : "/" + status.getPosixError().toString()) + ": " + status.getErrorMessage() + " / "
          + status.getErrorDetails();
    }

    return message;
  }
}
