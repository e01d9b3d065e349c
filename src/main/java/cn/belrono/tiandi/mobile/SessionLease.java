package cn.belrono.tiandi.mobile;

/**
 * Ties a cookie to the API session generation it was read from.
 */
final class SessionLease {
  
  private final TiandiApi api;
  
  /**
   * Volatile so a close() on another thread is seen by active().
   */
  private volatile boolean closed;
  
  final String cookie;
  
  private final long generation;
  
  SessionLease(TiandiApi api) {
    this.closed = false;
    this.api = api;
    this.generation = api.generation();
    this.cookie = api.cookieForWebTools();
  }
  
  // True while not closed and the API still holds the same session.
  boolean active() {
    // A null cookie means the lease is never active.
    return (!this.closed && this.cookie != null && this.api.matches(this.generation, this.cookie));
  }
  
  void close() {
    this.closed = true;
  }
}
