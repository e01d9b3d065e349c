/*
 * Tracks one code-login flow: a send obtains a challenge for a mobile number, and a login then
 * uses that challenge. Each send carries the revision it started under. edit and close bump the
 * revision, so a reply that arrives after either is rejected by acceptSend. Only one send or one
 * login runs at a time, and close is final. Every method is synchronized, so callbacks from other
 * threads see a consistent state.
 */
package cn.belrono.tiandi.mobile;

final class LegacyLoginState {
  
  private String challenge;
  
  private boolean closed = false;
  
  private String mobile;
  
  private long revision = 0L;
  
  private long sending = -1L;
  
  private boolean verifying = false;
  
  LegacyLoginState(String mobile) {
    this.mobile = mobile;
  }
  
  synchronized boolean acceptSend(long token, String mobile, String challenge) {
    boolean accepted = isSendCurrent(token, mobile) && challenge != null && !challenge.isEmpty();
    // The in-flight marker clears whenever the token matches, even when the reply is rejected, so
    // a stale or failed send never blocks the next one.
    if (this.sending == token)
      this.sending = -1L; 
    if (accepted)
      this.challenge = challenge; 
    return accepted;
  }
  
  // Returns the revision the send belongs to, or -1 when no send may start.
  synchronized long beginSend() {
    if (!canSend())
      return -1L; 
    long token = this.revision;
    this.sending = token;
    // Dropping the old challenge stops a login from using a code from an earlier send.
    this.challenge = null;
    return token;
  }
  
  synchronized LoginAttempt beginLogin(String mobile) {
    // The number must match the one the challenge was obtained for, and no send may be pending.
    if (closed || verifying || this.sending >= 0L || this.challenge == null || !this.mobile.equals(mobile))
      return null; 
    this.verifying = true;
    return new LoginAttempt(this.mobile, this.challenge);
  }
  
  synchronized boolean canSend() {
    return !closed && !this.verifying && this.sending < 0L;
  }
  
  synchronized void close() {
    this.closed = true;
    // Any token still held by a caller stops matching the revision and is rejected.
    this.revision++;
    this.sending = -1L;
    this.challenge = null;
    this.verifying = false;
  }
  
  synchronized boolean edit(String mobile) {
    if (closed || this.verifying)
      return false; 
    this.mobile = mobile;
    // The pending marker stays set, so canSend stays false until that send finishes. For example,
    // beginSend returns 3, edit raises the revision to 4, and acceptSend(3, ...) then returns
    // false.
    this.revision++;
    this.challenge = null;
    return true;
  }
  
  synchronized void finishLogin() {
    // After close, verifying is already false and stays that way.
    if (!closed)
      this.verifying = false; 
  }
  
  synchronized void finishSend(long token) {
    if (this.sending == token)
      this.sending = -1L; 
  }
  
  synchronized boolean isOpen() {
    return !this.closed;
  }
  
  synchronized boolean isSendCurrent(long token, String mobile) {
    return !this.closed && !this.verifying && this.sending == token && token == this.revision && this.mobile.equals(mobile);
  }
  
  static final class LoginAttempt {
    
    final String challenge;
    
    final String mobile;
    
    LoginAttempt(String mobile, String challenge) {
      this.mobile = mobile;
      this.challenge = challenge;
    }
  }
}
