package com.peldavik.runtime;

import com.peldavik.jni.ErrorStatus;
import com.peldavik.jni.PosixError;

/** A storage service failure that carries a POSIX error. */
public class PosixErrorException extends ServiceException {

  public PosixErrorException(ErrorStatus status) {
    super(status);
  }

  public PosixError getError() {
    return getPosixError();
  }
}
