package cn.belrono.tiandi.mobile;

/**
 * Tracks one welcome dialog for one session generation and decides when its ack may be sent.
 * Called from the UI thread and the io thread.
 */
final class WelcomeVisibility {

  // The view must stay visible this long without a break before an ack.
  static final long MINIMUM_VISIBLE_MS = 1250L;

  private final long sessionGeneration;

  // -1 while the view is hidden; otherwise when the current visible stretch began.
  private long visibleSince = -1L;

  private boolean claimed = false;

  private boolean acknowledged = false;

  private boolean cancelled = false;

  WelcomeVisibility(long sessionGeneration) {
    this.sessionGeneration = sessionGeneration;
  }

  synchronized void visible(boolean shown, long now) {
    if (!shown) {
      visibleSince = -1L;
    } else if (visibleSince < 0L) {
      visibleSince = now;
    }
  }

  private boolean ready(long now, long generation) {
    return !cancelled && !acknowledged && generation == sessionGeneration && visibleSince >= 0L
        && now - visibleSince >= MINIMUM_VISIBLE_MS;
  }

  synchronized boolean claim(long now, long generation) {
    if (claimed || !ready(now, generation)) return false;
    claimed = true;
    return true;
  }

  synchronized boolean maySend(long now, long generation) {
    return claimed && ready(now, generation);
  }

  synchronized void failed() {
    claimed = false;
  }

  synchronized void acknowledged() {
    acknowledged = true;
    claimed = false;
  }

  synchronized boolean isAcknowledged() {
    return acknowledged;
  }

  synchronized void cancel() {
    cancelled = true;
    claimed = false;
  }
}
