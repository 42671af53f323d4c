package com.peldavik.runtime.buffer;

import java.nio.ByteBuffer;

/** A chunk of file data: the remaining bytes of a buffer. */
public class DataChunk {

  private final ByteBuffer buffer;

  public DataChunk(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public int getLength() {
    return buffer.remaining();
  }
}
