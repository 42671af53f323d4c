package com.peldavik.runtime;

/** Source of synchronized time. */
interface TimeSource {

  long currentTimeMillis();
}
