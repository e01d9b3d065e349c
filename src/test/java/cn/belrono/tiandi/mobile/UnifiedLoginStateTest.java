/*
 * Unit tests that drive UnifiedLoginState through edits, lookups, code sends and logins. They
 * check that a lookup or send result is accepted only while it still matches the current input,
 * and that edits are refused while a password login runs or after close. Each test builds its own
 * state, and lookedUp gives one that has already accepted a lookup for PHONE.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnifiedLoginStateTest {
    private static final String PHONE = "13812345678";
    private static final String CHALLENGE = "challenge_0123456";

    /**
     * Edits in PHONE and at once accepts the lookup it begins. The two trailing flags are fixed at
     * true, so callers vary only legacy and smsRequired.
     */
    private static UnifiedLoginState lookedUp(boolean legacy, boolean smsRequired) {
        UnifiedLoginState state = new UnifiedLoginState();
        state.edit(PHONE);
        assertTrue(state.acceptLookup(state.beginLookup(), legacy, smsRequired, true, true));
        return state;
    }

    @Test
    public void phoneNeedsCurrentLookupAllowingPasswordsAndLoginLocksEdits() {
        UnifiedLoginState state = new UnifiedLoginState();
        // " agent01 " gives no Lookup, yet passwords are allowed without one. A phone number, by
        // contrast, turns passwords off until a lookup is accepted.
        state.edit(" agent01 ");
        assertNull(state.beginLookup());
        assertTrue(state.passwordAllowed());
        state.edit(PHONE);
        assertFalse(state.passwordAllowed());
        // An edit after beginLookup, even to the same number, makes that Lookup stale, so its
        // result is refused.
        UnifiedLoginState.Lookup stale = state.beginLookup();
        state.edit(PHONE);
        assertFalse(state.acceptLookup(stale, false, false, true, true));
        UnifiedLoginState.Lookup lookup = state.beginLookup();
        // The same Lookup is accepted twice. A result that requires SMS keeps passwords off, and
        // the later one, which does not, lets the password login go ahead.
        assertTrue(state.acceptLookup(lookup, false, true, true, true));
        assertFalse(state.passwordAllowed());
        assertTrue(state.acceptLookup(lookup, false, false, true, true));
        // A password login must name the number that was looked up.
        assertFalse(state.beginPasswordLogin("13900000000"));
        assertTrue(state.beginPasswordLogin(PHONE));
        // While the password login runs, edits are refused until finishLogin.
        assertFalse(state.edit("13900000000"));
        state.finishLogin();
        assertTrue(state.edit("13900000000"));
    }

    @Test
    public void sendRunsOneAtATimeAndOnlyCurrentSendsEnableSmsLogin() {
        UnifiedLoginState state = new UnifiedLoginState();
        state.edit(PHONE);
        // With the last acceptLookup flag false, canSend stays false even after the lookup.
        state.acceptLookup(state.beginLookup(), false, true, true, false);
        assertFalse(state.canSend());
        state = lookedUp(false, true);
        UnifiedLoginState.Send first = state.beginSend();
        // A second beginSend is refused while the first is outstanding.
        assertNull(state.beginSend());
        assertFalse(state.acceptSend(first, "bad"));
        UnifiedLoginState.Send stale = state.beginSend();
        // An edit voids the send begun before it.
        state.edit(PHONE);
        assertFalse(state.acceptSend(stale, CHALLENGE));
        state.acceptLookup(state.beginLookup(), false, true, true, true);
        // After a fresh lookup, this non-legacy account accepts a send with a null challenge, and
        // only PHONE may then start an SMS login.
        assertTrue(state.acceptSend(state.beginSend(), null));
        assertNull(state.beginSmsLogin("13900000000"));
        assertNotNull(state.beginSmsLogin(PHONE));
    }

    @Test
    public void legacyAccountMustReceiveAChallenge() {
        // With legacy set, a send without a challenge is refused. A send with one is kept and
        // handed on through beginSmsLogin.
        UnifiedLoginState state = lookedUp(true, true);
        assertFalse(state.acceptSend(state.beginSend(), null));
        assertTrue(state.acceptSend(state.beginSend(), CHALLENGE));
        assertEquals(CHALLENGE, state.beginSmsLogin(PHONE).challenge);
    }

    @Test
    public void closeVoidsLookupsAndSendsInFlight() {
        UnifiedLoginState state = lookedUp(false, false);
        UnifiedLoginState.Lookup lookup = state.beginLookup();
        UnifiedLoginState.Send send = state.beginSend();
        // close voids the Lookup and Send begun before it, and afterwards edits fail and passwords
        // stay off.
        state.close();
        assertFalse(state.acceptLookup(lookup, false, false, true, true));
        assertFalse(state.acceptSend(send, CHALLENGE));
        assertFalse(state.edit(PHONE));
        assertFalse(state.passwordAllowed());
    }
}
