package com.peldavik.runtime;

/** Takes over an uncaught error from CrashHandler. */
public interface CrashListener {

  void onCrash(Throwable error);
}
