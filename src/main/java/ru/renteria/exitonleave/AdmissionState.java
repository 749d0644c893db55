/*
 * Tracks whether a joined player may act, from a quarantined start through admission or denial
 * until close, based on a token the client offers and on status codes returned for validation
 * requests. Registry maps each player UUID to its current state under one lock, replaces and
 * closes the old state on rejoin, and remembers SHA-256 digests of spent tokens. A caller calls
 * join, then acceptToken, then beginValidation when shouldValidate says it is due, sends the
 * request body, and passes the returned status to Registry.complete. poll is called repeatedly to
 * apply the timeouts and the grace period.
 */
package ru.renteria.exitonleave;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** Authoritative client admission state after opaque launcher lease transfer. */
final class AdmissionState {
    /**
     * All values are milliseconds compared with the caller's now values; the grace value is the
     * default only until the first successful response sets its own.
     */
    static final long FIRST_LEASE_TIMEOUT_MS = 2500L;
    static final long FIRST_VALIDATION_TIMEOUT_MS = 8500L;
    static final long CONTROL_GRACE_MS = 60_000L;
    static final long VALIDATION_INTERVAL_MS = 15_000L;
    static final long FIRST_RETRY_INTERVAL_MS = 2000L;

    /**
     * Denial texts returned in Completion.message for the caller to show; MESSAGE_REVOKED is also
     * the initial denialMessage.
     */
    static final String MESSAGE_REVOKED = "Доступ лаунчера отозван";
    static final String MESSAGE_REQUIRES_LAUNCHER = "Вход разрешён только через RenteRia Launcher";
    static final String MESSAGE_CONTROL_LOST = "Связь с системой управления лаунчером потеряна";
    static final String MESSAGE_REPLAYED = "Lease лаунчера уже использован";

    /**
     * A token must be exactly 43 characters of letters, digits, underscore or hyphen, and a
     * nickname 3 to 16 letters, digits or underscores.
     */
    private static final Pattern TOKEN =
        Pattern.compile("^[A-Za-z0-9_-]{43}$");
    private static final Pattern NICKNAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    /**
     * A state counts only while it is the value mapped to its player, so a replaced or removed
     * state reads as stale or blocked even before its own phase changes.
     */
    static final class Registry {
        private final Map<UUID, AdmissionState> states = new HashMap<>();
        /**
         * Maps the digest of each token that reached a 204 before admission to the first player
         * who spent it; entries are cleared only by shutdown.
         */
        private final Map<String, UUID> consumedTokens = new HashMap<>();

        /**
         * Rejoining closes the earlier state, so its outstanding request later completes as STALE.
         */
        synchronized AdmissionState join(UUID playerUuid, long now) {
            var state = new AdmissionState(now);
            var previous = states.put(playerUuid, state);
            if (previous != null) previous.close();
            return state;
        }

        synchronized boolean isCurrent(UUID playerUuid, AdmissionState state) {
            return states.get(playerUuid) == state;
        }

        synchronized boolean isBlocked(UUID playerUuid, AdmissionState state) {
            return states.get(playerUuid) != state || state.blocksActions();
        }

        synchronized Completion complete(UUID playerUuid, AdmissionState state,
                ValidationRequest request, int status, long now, boolean failClosed,
                long graceMs) {
            if (states.get(playerUuid) != state || !state.acceptsCompletion(request)) return Completion.STALE;
            if (status == 204 && !state.isAdmitted()) {
                // The digest is recorded before the state changes; the same player reusing its
                // token, e.g. after a rejoin, finds itself as the spender and proceeds, while a
                // different player is denied as a replay.
                var spender = consumedTokens.putIfAbsent(tokenDigest(request.token()), playerUuid);
                if (spender != null && !spender.equals(playerUuid)) {
                    state.deny(MESSAGE_REPLAYED);
                    return new Completion(true, false, true, MESSAGE_REPLAYED);
                }
            }
            return state.completeValidation(request, status, now, failClosed, graceMs);
        }

        synchronized void leave(UUID playerUuid, AdmissionState state) {
            // Removing by key and value only succeeds while this state is still current, so a late
            // leave from an old session cannot evict a newer one.
            if (states.remove(playerUuid, state)) state.close();
        }

        synchronized void shutdown() {
            states.values().forEach(AdmissionState::close);
            states.clear();
            consumedTokens.clear();
        }

        synchronized int activeSessions() {
            return states.size();
        }

        synchronized int consumedTokens() {
            return consumedTokens.size();
        }

        private static String tokenDigest(String token) {
            try {
                var digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.US_ASCII));
                return HexFormat.of().formatHex(digest);
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException("SHA-256 is unavailable", impossible);
            }
        }
    }

    record ValidationRequest(long id, String token, String nickname, String distribution,
            UUID playerUuid) {
        /**
         * stripTrailing drops the newline that the text block adds after the JSON object.
         */
        String body() {
            return """
                {"protocol":2,"token":"%s","nickname":"%s","distribution":"%s","playerUuid":"%s"}
                """.formatted(token, nickname, distribution, playerUuid).stripTrailing();
        }
    }

    /**
     * current is false only for results the caller should ignore, and released is true only for
     * the first 204 that lifts the quarantine.
     */
    record Completion(boolean current, boolean released, boolean denied, String message) {
        private static final Completion NONE = new Completion(true, false, false, "");
        private static final Completion STALE = new Completion(false, false, false, "");
    }

    private enum Phase { QUARANTINED, ADMITTED, DENIED, CLOSED }

    private final long joinedAt;
    private Phase phase = Phase.QUARANTINED;
    private String token = "";
    private String denialMessage = MESSAGE_REVOKED;
    /**
     * nextRequestId only grows; zero in activeRequestId means no outstanding request, and zero in
     * lastAttemptAt or lastSuccessAt means never.
     */
    private long nextRequestId;
    private long activeRequestId;
    private long lastAttemptAt;
    private long lastSuccessAt;
    private long graceMs = CONTROL_GRACE_MS;
    private boolean failClosed = true;

    AdmissionState(long joinedAt) {
        this.joinedAt = joinedAt;
    }

    /**
     * Only the first well-formed token is kept: offering it again succeeds, a different token
     * denies as a replay, and a null or malformed one denies.
     */
    synchronized boolean acceptToken(String offeredToken) {
        if (phase == Phase.CLOSED || phase == Phase.DENIED) return false;
        if (offeredToken == null || !TOKEN.matcher(offeredToken).matches()) {
            deny(MESSAGE_REQUIRES_LAUNCHER);
            return false;
        }
        if (!token.isEmpty() && !token.equals(offeredToken)) {
            deny(MESSAGE_REPLAYED);
            return false;
        }
        token = offeredToken;
        return true;
    }

    synchronized boolean shouldValidate(long now) {
        // Before any success a retry is due every 2000 ms, afterwards every 15000 ms; e.g. last
        // attempt at 10000 after a success makes the next due at 25000, and only while no request
        // is outstanding.
        var minInterval = lastSuccessAt == 0L ? FIRST_RETRY_INTERVAL_MS : VALIDATION_INTERVAL_MS;
        return phase != Phase.CLOSED && phase != Phase.DENIED
            && !token.isEmpty() && activeRequestId == 0L
            && (lastAttemptAt == 0L || now - lastAttemptAt >= minInterval);
    }

    synchronized ValidationRequest beginValidation(long now, String nickname, UUID playerUuid,
            String distribution) {
        if (!shouldValidate(now)) return null;
        if (!NICKNAME.matcher(nickname).matches() || playerUuid == null
                || (!"public".equals(distribution) && !"team".equals(distribution))) {
            deny(MESSAGE_REQUIRES_LAUNCHER);
            return null;
        }
        lastAttemptAt = now;
        // Ids start at 1 so zero keeps meaning idle, and only this newest id with the current
        // token is accepted on completion.
        activeRequestId = ++nextRequestId;
        return new ValidationRequest(activeRequestId, token, nickname, distribution, playerUuid);
    }

    synchronized boolean acceptsCompletion(ValidationRequest request) {
        return request != null && phase != Phase.CLOSED && phase != Phase.DENIED
            && activeRequestId == request.id() && token.equals(request.token());
    }

    synchronized Completion completeValidation(ValidationRequest request, int status, long now,
            boolean responseFailClosed, long responseGraceMs) {
        if (!acceptsCompletion(request)) return Completion.STALE;
        activeRequestId = 0L;
        if (status == 204) {
            // Only the move out of quarantine reports released; a periodic revalidation of an
            // admitted state returns false.
            boolean released = phase == Phase.QUARANTINED;
            phase = Phase.ADMITTED;
            failClosed = responseFailClosed;
            // The grace period is clamped to 30000 through 300000 ms: a response of 10000 becomes
            // 30000, and 600000 becomes 300000.
            graceMs = Math.max(30_000L, Math.min(300_000L, responseGraceMs));
            lastSuccessAt = now;
            denialMessage = MESSAGE_REVOKED;
            return new Completion(true, released, false, "");
        }
        // Rejection codes deny; any other status only clears the active request, so shouldValidate
        // retries after the interval while poll's deadlines keep running.
        if (status == 400 || status == 401 || status == 403) {
            deny(MESSAGE_REVOKED);
            return new Completion(true, false, true, denialMessage);
        }
        return new Completion(true, false, false, "");
    }

    synchronized Completion poll(long now) {
        if (phase == Phase.DENIED) return new Completion(true, false, true, denialMessage);
        if (phase == Phase.CLOSED) return Completion.STALE;
        // Before the first success the deadline counts from joinedAt: 2500 ms without a token,
        // otherwise 8500 ms, e.g. joined at 1000 with a token, denied by a poll at 9500.
        if (lastSuccessAt == 0L) {
            var timeout = token.isEmpty() ? FIRST_LEASE_TIMEOUT_MS : FIRST_VALIDATION_TIMEOUT_MS;
            if (now - joinedAt >= timeout) {
                deny(MESSAGE_REQUIRES_LAUNCHER);
                return new Completion(true, false, true, denialMessage);
            }
        } else if (failClosed && now - lastSuccessAt >= graceMs) {
            deny(MESSAGE_CONTROL_LOST);
            return new Completion(true, false, true, denialMessage);
        }
        return Completion.NONE;
    }

    synchronized void deny(String message) {
        // A closed state stays closed; clearing activeRequestId makes any outstanding completion
        // stale.
        if (phase == Phase.CLOSED) return;
        phase = Phase.DENIED;
        activeRequestId = 0L;
        denialMessage = message;
    }

    synchronized void close() {
        phase = Phase.CLOSED;
        activeRequestId = 0L;
        // An empty token stops shouldValidate and makes acceptsCompletion reject outstanding
        // requests.
        token = "";
    }

    /**
     * Every phase except ADMITTED blocks, including quarantine.
     */
    synchronized boolean blocksActions() {
        return phase != Phase.ADMITTED;
    }

    synchronized boolean isAdmitted() {
        return phase == Phase.ADMITTED;
    }
}
