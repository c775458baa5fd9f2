/*
 * Pairs two render targets of the same format so one is read while the other is written, and swap
 * exchanges the roles by flipping a single flag.
 */
package com.example.mathiasfabric.post;

final class PingPongTarget {
  private final ManagedRenderTarget first;
  private final ManagedRenderTarget second;
  private boolean flipped;

  PingPongTarget(int internalFormat, int format, int type, int minMagFilter) {
    first = new ManagedRenderTarget(internalFormat, format, type, minMagFilter);
    second = new ManagedRenderTarget(internalFormat, format, type, minMagFilter);
  }

  void ensureSize(int width, int height) {
    first.ensureSize(width, height);
    second.ensureSize(width, height);
    // Every call resets the roles, so the first target is the read target again even when the size
    // did not change.
    flipped = false;
  }

  ManagedRenderTarget read() {
    return flipped ? second : first;
  }

  ManagedRenderTarget write() {
    return flipped ? first : second;
  }

  void swap() {
    flipped = !flipped;
  }

  void destroy() {
    first.destroy();
    second.destroy();
    flipped = false;
  }
}
