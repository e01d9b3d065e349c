/*
 * Unit tests for WelcomeVisibility, whose claim needs unbroken visibility for the generation given
 * to its constructor. failed releases the claim, while acknowledged or cancel ends it for good.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WelcomeVisibilityTest {
    @Test
    public void claimNeedsUnbrokenVisibilityForTheSameGeneration() {
        WelcomeVisibility welcome = new WelcomeVisibility(3);
        // A second visible(true) report at 1000 does not restart the count from 0. So claim fails
        // at 1249 and first succeeds at 1250; the later run from 1400 to 2650 shows the same 1250
        // ms wait.
        welcome.visible(true, 0);
        welcome.visible(true, 1000);
        assertFalse(welcome.claim(1249, 3));
        assertFalse(welcome.maySend(1250, 3));
        // A claim or send for generation 4 is refused because the object was built for generation
        // 3.
        assertFalse(welcome.claim(1250, 4));
        assertTrue(welcome.claim(1250, 3));
        assertFalse(welcome.claim(1250, 3));
        assertTrue(welcome.maySend(1250, 3));
        assertFalse(welcome.maySend(1250, 4));
        // Hiding at 1300 stops sending, and after failed the new visibility from 1400 must again
        // last 1250 ms.
        welcome.visible(false, 1300);
        assertFalse(welcome.maySend(1300, 3));
        welcome.failed();
        welcome.visible(true, 1400);
        assertFalse(welcome.claim(2649, 3));
        assertTrue(welcome.claim(2650, 3));
    }

    @Test
    public void failureReleasesTheClaimAndAcknowledgementOrCancelEndsIt() {
        WelcomeVisibility welcome = new WelcomeVisibility(1);
        welcome.visible(true, 0);
        assertTrue(welcome.claim(1250, 1));
        // failed frees the claim so it can be made again, whereas acknowledged leaves neither
        // sending nor claiming possible.
        welcome.failed();
        assertFalse(welcome.maySend(1250, 1));
        assertTrue(welcome.claim(1250, 1));
        welcome.acknowledged();
        assertFalse(welcome.maySend(1250, 1));
        assertFalse(welcome.claim(1250, 1));

        WelcomeVisibility cancelled = new WelcomeVisibility(1);
        cancelled.visible(true, 0);
        assertTrue(cancelled.claim(1250, 1));
        cancelled.cancel();
        assertFalse(cancelled.maySend(1250, 1));
        // Once cancel has run, even failed does not reopen the claim.
        cancelled.failed();
        assertFalse(cancelled.claim(1250, 1));
    }
}
