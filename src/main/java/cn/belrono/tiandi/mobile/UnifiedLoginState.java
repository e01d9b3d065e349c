/*
 * Tracks a mobile login form so that asynchronous account lookups, SMS code sends and logins only
 * take effect for the input that started them. Each edit increments a revision counter and clears
 * all lookup and code results. The begin methods record the current revision and number in a
 * token, and the current checks compare that token with the live state so that stale results are
 * discarded. A lookup must be accepted before a send can begin, and an accepted send is needed
 * before SMS login. The verifying flag blocks edits and new requests until finishLogin, and close
 * blocks them for good.
 */
package cn.belrono.tiandi.mobile;

final class UnifiedLoginState {
    static final class Lookup {
        final long revision;
        final String mobile;

        Lookup(long revision, String mobile) {
            this.revision = revision;
            this.mobile = mobile;
        }
    }

    static final class Send {
        final long revision;
        final String mobile;

        Send(long revision, String mobile) {
            this.revision = revision;
            this.mobile = mobile;
        }
    }

    static final class Login {
        final String mobile;
        final String challenge;

        Login(String mobile, String challenge) {
            this.mobile = mobile;
            this.challenge = challenge;
        }
    }

    /**
     * String.matches must match the whole string, so only exactly eleven digits, starting with 1
     * and then 3 to 9, pass; null fails.
     */
    static boolean phone(String mobile) {
        return mobile != null && mobile.matches("1[3-9][0-9]{9}");
    }

    private String identity = "";
    private String challenge = null;
    private long revision = 0;
    /**
     * Revision of the send in flight, or -1 when none, so at most one send runs at a time.
     */
    private long sending = -1;
    private boolean closed = false;
    private boolean verifying = false;
    private boolean checked = false;
    private boolean legacyAccount = false;
    private boolean requiresSms = false;
    private boolean available = false;
    private boolean smsConfigured = false;
    private boolean codeReady = false;

    synchronized boolean edit(String value) {
        if (closed || verifying) return false;
        identity = value == null ? "" : value.trim();
        // Incrementing revision makes every Lookup and Send token issued earlier fail its current
        // check.
        revision++;
        checked = false;
        legacyAccount = false;
        requiresSms = false;
        available = false;
        smsConfigured = false;
        codeReady = false;
        challenge = null;
        return true;
    }

    synchronized Lookup beginLookup() {
        return !closed && !verifying && phone(identity)
                ? new Lookup(revision, identity) : null;
    }

    synchronized boolean lookupCurrent(Lookup lookup) {
        // A result counts only if neither the revision nor the trimmed identity has changed since
        // beginLookup.
        return lookup != null && !closed && !verifying
                && lookup.revision == revision
                && lookup.mobile.equals(identity);
    }

    synchronized boolean acceptLookup(Lookup lookup, boolean legacy,
                                      boolean smsRequired, boolean passwordAllowed,
                                      boolean smsAvailable) {
        if (!lookupCurrent(lookup)) return false;
        checked = true;
        legacyAccount = legacy;
        requiresSms = smsRequired;
        available = passwordAllowed;
        smsConfigured = smsAvailable;
        return true;
    }

    synchronized void failLookup(Lookup lookup) {
        if (lookupCurrent(lookup)) {
            checked = false;
            available = false;
            smsConfigured = false;
        }
    }

    synchronized boolean passwordAllowed() {
        // Input that is not a phone number may use password login without any lookup, while a
        // phone number needs an accepted lookup that allows passwords and does not demand SMS.
        return !closed && !verifying && (!phone(identity)
                || (checked && available && !requiresSms));
    }

    synchronized boolean smsRequired() {
        return checked && requiresSms;
    }

    synchronized boolean canSend() {
        return !closed && !verifying && sending < 0 && phone(identity)
                && checked && available && smsConfigured;
    }

    synchronized Send beginSend() {
        if (!canSend()) return null;
        // Recording the revision lets acceptSend or finishSend clear only the marker of this send.
        sending = revision;
        codeReady = false;
        challenge = null;
        return new Send(revision, identity);
    }

    synchronized boolean sendCurrent(Send send) {
        return send != null && !closed && !verifying
                && sending == send.revision
                && revision == send.revision
                && identity.equals(send.mobile);
    }

    synchronized boolean acceptSend(Send send, String receivedChallenge) {
        boolean current = sendCurrent(send);
        // Legacy accounts must receive a challenge; others may go without one.
        boolean receivedValid = receivedChallenge == null
                ? !legacyAccount
                : receivedChallenge.matches("[A-Za-z0-9_-]{16,128}");
        // The marker is cleared even when the result is stale or invalid so a new send can start,
        // but only if it still belongs to this token.
        if (send != null && sending == send.revision) sending = -1;
        if (!current || !receivedValid) return false;
        challenge = receivedChallenge;
        codeReady = true;
        return true;
    }

    synchronized void finishSend(Send send) {
        if (send != null && sending == send.revision) sending = -1;
    }

    synchronized Login beginSmsLogin(String sentMobile) {
        // A running send blocks login because beginSend clears the challenge and codeReady.
        if (closed || verifying || sending >= 0 || !checked || !available
                || !codeReady || !identity.equals(sentMobile)) return null;
        verifying = true;
        return new Login(identity, challenge);
    }

    synchronized boolean beginPasswordLogin(String submittedMobile) {
        if (!identity.equals(submittedMobile) || !passwordAllowed()) return false;
        verifying = true;
        return true;
    }

    synchronized void finishLogin() {
        if (!closed) verifying = false;
    }

    synchronized boolean isOpen() {
        return !closed;
    }

    synchronized void close() {
        closed = true;
        // Incrementing revision also fails any outstanding token's revision comparison.
        revision++;
        challenge = null;
        codeReady = false;
        verifying = false;
        sending = -1;
    }
}
