/*
 * Unit tests of AdmissionState and its Registry, driven with explicit millisecond clock values so
 * each deadline is checked one millisecond before its boundary and again at it. Each test accepts
 * a well-formed 43-character token and starts validations through begin. It completes them with
 * status codes: 204 admits, 403 revokes, and 500 decides nothing. It then reads the outcome
 * through poll, blocksActions and the completion result.
 */
package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class AdmissionStateTest {
    private static final String TOKEN = "a".repeat(43);
    private static final UUID PLAYER = UUID.randomUUID();
    private static final long JOIN = 1_000L;

    private static AdmissionState.ValidationRequest begin(AdmissionState state, long now) {
        return state.beginValidation(now, "Steve", PLAYER, "public");
    }

    /**
     * Returns a session already released by a 204 answered at JOIN, so later polls measure the
     * grace period from JOIN.
     */
    private static AdmissionState admitted(long graceMs, boolean failClosed) {
        var state = new AdmissionState(JOIN);
        state.acceptToken(TOKEN);
        assertTrue(state.completeValidation(begin(state, JOIN), 204, JOIN, failClosed, graceMs).released());
        return state;
    }

    @Test
    void admissionDeadlineOnceATokenIsHeld() {
        var validating = new AdmissionState(JOIN);
        validating.acceptToken(TOKEN);
        // Holding a token stretches the admission deadline to 8.5 s after JOIN: 8 499 ms is still
        // open and 8 500 ms kicks.
        assertFalse(validating.poll(JOIN + 8_499).denied());
        assertEquals(AdmissionState.MESSAGE_REQUIRES_LAUNCHER, validating.poll(JOIN + 8_500).message());
    }

    @Test
    void oneRequestInFlightRetriedEveryTwoSecondsThenRenewedEveryFifteen() {
        var state = new AdmissionState(JOIN);
        state.acceptToken(TOKEN);
        var first = begin(state, JOIN);
        // A second request is refused while the first is unanswered, however late it is asked for.
        assertNull(begin(state, JOIN + 5_000));
        assertFalse(state.completeValidation(first, 500, JOIN + 100, true, 60_000).denied());
        assertTrue(state.blocksActions());
        // The retry gap counts from when the failed request began at JOIN, not from its 500 answer
        // at JOIN + 100.
        assertNull(begin(state, JOIN + 1_999));
        var retry = begin(state, JOIN + 2_000);
        assertNotNull(retry);
        // The superseded first request's late 204 reports current false and does not release the
        // session.
        assertFalse(state.completeValidation(first, 204, JOIN + 2_100, true, 60_000).current());
        assertTrue(state.completeValidation(retry, 204, JOIN + 2_100, true, 60_000).released());
        // Renewal is due 15 s after the last request began: 2 000 + 15 000 = 17 000.
        assertNull(begin(state, JOIN + 16_999));
        var renewal = begin(state, JOIN + 17_000);
        assertNotNull(renewal);
        assertFalse(state.completeValidation(renewal, 204, JOIN + 17_100, true, 60_000).released());
        assertFalse(state.blocksActions());
    }

    @Test
    void graceIsClampedAndFailOpenKeepsThePlayer() {
        var shortGrace = admitted(10_000L, true);
        // With no renewal completed, a 10 s grace is raised to 30 s and a 900 s grace is lowered
        // to 300 s, both counted from the 204 at JOIN.
        assertFalse(shortGrace.poll(JOIN + 29_999).denied());
        assertEquals(AdmissionState.MESSAGE_CONTROL_LOST, shortGrace.poll(JOIN + 30_000).message());
        var longGrace = admitted(900_000L, true);
        assertFalse(longGrace.poll(JOIN + 299_999).denied());
        assertTrue(longGrace.poll(JOIN + 300_000).denied());
        // With failClosed false, lost control never kicks, even an hour later.
        assertFalse(admitted(60_000L, false).poll(JOIN + 3_600_000).denied());
    }

    @Test
    void aDenialCannotBeUndoneByANewToken() {
        var state = new AdmissionState(JOIN);
        state.acceptToken(TOKEN);
        assertTrue(state.completeValidation(begin(state, JOIN), 403, JOIN, true, 60_000).denied());
        assertFalse(state.acceptToken("b".repeat(43)));
        assertEquals(AdmissionState.MESSAGE_REVOKED, state.poll(JOIN).message());
        assertTrue(state.blocksActions());
    }

    @Test
    void replacedSessionsLateCompletionAndLeaveAreIgnored() {
        var registry = new AdmissionState.Registry();
        var replaced = registry.join(PLAYER, JOIN);
        replaced.acceptToken(TOKEN);
        var late = begin(replaced, JOIN);
        var current = registry.join(PLAYER, JOIN + 1);
        assertFalse(registry.complete(PLAYER, replaced, late, 204, JOIN + 2, true, 60_000).current());
        registry.leave(PLAYER, replaced);
        assertTrue(registry.isCurrent(PLAYER, current));
        // The replaced session's late 204 consumed no token.
        assertEquals(0, registry.consumedTokens());
    }
}
