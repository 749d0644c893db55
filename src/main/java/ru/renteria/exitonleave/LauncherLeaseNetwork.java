/*
 * Admits players to a Forge server only after a launcher lease token is checked against an HTTP
 * control service, and holds them in a reversible quarantine until then. On login, join records an
 * admission state, snapshots the player into a PlayerQuarantine, forces the quarantine and stores
 * a RuntimeEntry in ENTRIES. A LeasePacket from the client carries the token into acceptLease and
 * validate, which POST to CONTROL_URL. The response is handed back to the server thread, where
 * ADMISSIONS decides whether to release or disconnect the player. ServerEvents cancels a blocked
 * player's actions, re-enforces the quarantine each player tick and periodically polls every
 * entry.
 */
package ru.renteria.exitonleave;

import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

public final class LauncherLeaseNetwork {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both the client and server acceptance predicates compare against this string, so a peer
     * announcing any other protocol value is rejected by the channel.
     */
    private static final String PROTOCOL = "2";
    /**
     * onServerTick polls entries once per this many END-phase server ticks; at 20 ticks per second
     * that is four times a second.
     */
    private static final int LEASE_CHECK_TICKS = 5;
    /**
     * An empty value means the distribution is unconfigured; join and validate then deny and
     * disconnect every player.
     */
    private static final String DISTRIBUTION = configuredDistribution();
    /**
     * URI.create throws on a malformed property value, which fails class initialization rather
     * than any later request.
     */
    private static final URI CONTROL_URL = URI.create(
        System.getProperty("renteria.controlUrl",
            "https://admin.launcher-control.example/api/launcher/control/lease")
    );
    /**
     * This covers only connecting; each lease request also gets its own 8-second overall timeout
     * in validate.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("exitonleave", "lease"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );
    /**
     * Admission decisions are delegated to ADMISSIONS, while ENTRIES keeps the runtime side per
     * player UUID; both are checked together to discard stale callbacks.
     */
    private static final AdmissionState.Registry ADMISSIONS =
        new AdmissionState.Registry();
    private static final Map<UUID, RuntimeEntry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Makes register idempotent, so repeated calls never add the packet type or the event handler
     * twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private LauncherLeaseNetwork() {
    }

    /**
     * Accepts exactly "public" or "team" after trimming; the comparison is case-sensitive, so
     * "Public" or "teams" yields "" just like an unset property.
     */
    private static String configuredDistribution() {
        final String value = System.getProperty("renteria.distribution", "").trim();
        return "public".equals(value) || "team".equals(value) ? value : "";
    }

    /**
     * Only the first call does any work; later calls return at the compareAndSet.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        if (DISTRIBUTION.isEmpty()) {
            LOGGER.error(
                "Missing -Drenteria.distribution=public|team; launcher leases will fail closed"
            );
        }
        // Message id 0 travels client to server only, and consumerMainThread makes handle run on
        // the server thread, so acceptLease never races the tick handlers.
        CHANNEL.messageBuilder(LeasePacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(LeasePacket::encode)
            .decoder(LeasePacket::decode)
            .consumerMainThread(LeasePacket::handle)
            .add();
        MinecraftForge.EVENT_BUS.register(new ServerEvents());
    }

    /**
     * A null token is sent as an empty string, so the packet always has a value to encode.
     */
    public static void sendLeaseToServer(final String token) {
        CHANNEL.sendToServer(new LeasePacket(token == null ? "" : token));
    }

    public static String readLeaseToken() {
        return LeaseFile.read();
    }

    /**
     * Builds a fresh entry for the player's UUID, replacing any earlier one; the earlier entry's
     * in-flight request is cancelled, and its late callback is dropped because ENTRIES no longer
     * maps to it.
     */
    private static RuntimeEntry join(final ServerPlayer player, final long now) {
        final AdmissionState state = ADMISSIONS.join(player.m_20148_(), now);
        // The snapshot is taken before apply, so it holds the player's pre-quarantine state that
        // release later restores.
        final PlayerQuarantine quarantine = new PlayerQuarantine(player);
        quarantine.apply(player);
        final RuntimeEntry entry = new RuntimeEntry(player, state, quarantine);
        final RuntimeEntry previous = ENTRIES.put(player.m_20148_(), entry);
        if (previous != null) previous.cancelRequest();
        // With no distribution configured, the player is denied and disconnected at once, but the
        // entry is still stored and returned.
        if (DISTRIBUTION.isEmpty()) {
            state.deny(AdmissionState.MESSAGE_REQUIRES_LAUNCHER);
            disconnect(player, AdmissionState.MESSAGE_REQUIRES_LAUNCHER);
        }
        return entry;
    }

    /**
     * The same UUID can be served by a new ServerPlayer object, so every lookup refreshes the
     * stored reference that later callbacks and release use.
     */
    private static RuntimeEntry entry(final ServerPlayer player) {
        final RuntimeEntry entry = ENTRIES.get(player.m_20148_());
        if (entry == null) return null;
        entry.player = player;
        return entry;
    }

    /**
     * A player with no entry is never considered blocked, so the event handlers below leave such
     * players alone.
     */
    private static boolean blocked(final ServerPlayer player) {
        final RuntimeEntry entry = entry(player);
        return entry != null && ADMISSIONS.isBlocked(player.m_20148_(), entry.state);
    }

    /**
     * A packet arriving before the login event is handled by creating the entry here; a token that
     * the admission state refuses disconnects the player without any HTTP call.
     */
    private static void acceptLease(final ServerPlayer player, final String token) {
        RuntimeEntry entry = entry(player);
        if (entry == null) entry = join(player, System.currentTimeMillis());
        if (!entry.state.acceptToken(token)) {
            disconnect(player, AdmissionState.MESSAGE_REQUIRES_LAUNCHER);
            return;
        }
        validate(entry, System.currentTimeMillis());
    }

    /**
     * Starts one asynchronous lease check; if beginValidation returns null, nothing is sent and
     * nothing else changes.
     */
    private static void validate(final RuntimeEntry entry, final long now) {
        if (DISTRIBUTION.isEmpty()) {
            entry.state.deny(AdmissionState.MESSAGE_REQUIRES_LAUNCHER);
            disconnect(entry.player, AdmissionState.MESSAGE_REQUIRES_LAUNCHER);
            return;
        }
        final AdmissionState.ValidationRequest validation = entry.state.beginValidation(
            now,
            entry.player.m_36316_().getName(),
            entry.player.m_20148_(),
            DISTRIBUTION
        );
        if (validation == null) return;
        // Only the status code and headers of the answer are used; the body is discarded.
        final HttpRequest request = HttpRequest.newBuilder(CONTROL_URL)
            .timeout(Duration.ofSeconds(8))
            .header("Content-Type", "application/json")
            .header("User-Agent", "SLProjectServerLock/2")
            .POST(HttpRequest.BodyPublishers.ofString(
                validation.body(),
                StandardCharsets.UTF_8
            ))
            .build();
        final CompletableFuture<HttpResponse<Void>> pending = HTTP.sendAsync(
            request,
            HttpResponse.BodyHandlers.discarding()
        );
        // The future is stored so cancelRequest can abort it on relogin, logout or server stop.
        entry.pending = pending;
        // whenComplete may run on an HTTP client thread, so all game-state work is deferred to
        // scheduleCompletion.
        pending.whenComplete((response, error) ->
            scheduleCompletion(entry, validation, response, error)
        );
    }

    // Hands the HTTP result back to the server thread.
    private static void scheduleCompletion(
        final RuntimeEntry entry,
        final AdmissionState.ValidationRequest validation,
        final HttpResponse<Void> response,
        final Throwable error
    ) {
        // If the player has no server reference the result is dropped; if the server no longer
        // accepts tasks, the request is cancelled instead.
        final MinecraftServer server = entry.player.m_20194_();
        if (server == null) return;
        try {
            server.execute(() -> finishValidation(entry, validation, response, error));
        } catch (final RejectedExecutionException ignored) {
            entry.cancelRequest();
        }
    }

    /**
     * Applies a lease answer on the server thread, but only while this entry is still the mapped
     * one and its state is still current in ADMISSIONS; otherwise the result is ignored.
     */
    private static void finishValidation(
        final RuntimeEntry entry,
        final AdmissionState.ValidationRequest validation,
        final HttpResponse<Void> response,
        final Throwable error
    ) {
        if (ENTRIES.get(entry.player.m_20148_()) != entry
            || !ADMISSIONS.isCurrent(entry.player.m_20148_(), entry.state)) return;
        entry.pending = null;
        // Transport failures and missing responses are reported as status -1.
        final int status = error == null && response != null ? response.statusCode() : -1;
        if (error != null) {
            LOGGER.warn(
                "Launcher lease API unavailable for {}: {}",
                entry.player.m_20148_(),
                error.getMessage()
            );
        } else if (status != 204 && status != 400 && status != 401 && status != 403) {
            LOGGER.warn(
                "Launcher lease API returned HTTP {} for {}",
                status,
                entry.player.m_20148_()
            );
        }
        // Fails closed unless the response carries X-SLP-Fail-Closed exactly "0": no response, an
        // absent header (which defaults to "1"), or any other value all give true.
        final boolean failClosed = response == null
            || !"0".equals(
                response.headers().firstValue("X-SLP-Fail-Closed").orElse("1")
            );
        final AdmissionState.Completion completion = ADMISSIONS.complete(
            entry.player.m_20148_(),
            entry.state,
            validation,
            status,
            System.currentTimeMillis(),
            failClosed,
            responseGraceMs(response)
        );
        // A completion that is no longer current changes nothing; otherwise release and disconnect
        // are applied as ADMISSIONS decided.
        if (!completion.current()) return;
        if (completion.released()) entry.quarantine.release(entry.player);
        if (completion.denied()) disconnect(entry.player, completion.message());
    }

    // Grace period from the response header, clamped to 30..300 seconds.
    private static long responseGraceMs(final HttpResponse<Void> response) {
        if (response == null) return AdmissionState.CONTROL_GRACE_MS;
        try {
            final long seconds = Long.parseLong(
                response.headers().firstValue("X-SLP-Grace-Seconds").orElse("60")
            );
            return Math.max(30L, Math.min(300L, seconds)) * 1000L;
        } catch (final NumberFormatException ignored) {
            return AdmissionState.CONTROL_GRACE_MS;
        }
    }

    /**
     * Sends the message as the disconnect text, and does nothing when m_6198_ on the player's
     * connection returns false.
     */
    private static void disconnect(final ServerPlayer player, final String message) {
        if (player.f_8906_.m_6198_()) {
            player.f_8906_.m_9942_(Component.m_237113_(message));
        }
    }

    /**
     * Encode and decode use the same 64-character limit; the 43-character token that LeaseFile
     * accepts fits within it.
     */
    record LeasePacket(String token) {
        static void encode(final LeasePacket packet, final FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.token, 64);
        }

        static LeasePacket decode(final FriendlyByteBuf buffer) {
            return new LeasePacket(buffer.m_130136_(64));
        }

        /**
         * Packets without a sending player are ignored, but every packet is still marked handled.
         */
        private static void handle(
            final LeasePacket packet,
            final Supplier<NetworkEvent.Context> suppliedContext
        ) {
            final NetworkEvent.Context context = suppliedContext.get();
            final ServerPlayer sender = context.getSender();
            if (sender != null) acceptLease(sender, packet.token);
            context.setPacketHandled(true);
        }
    }

    /**
     * player and pending are volatile because scheduleCompletion reads them on an HTTP client
     * thread.
     */
    private static final class RuntimeEntry {
        private volatile ServerPlayer player;
        private final AdmissionState state;
        private final PlayerQuarantine quarantine;
        private volatile CompletableFuture<?> pending;

        private RuntimeEntry(
            final ServerPlayer player,
            final AdmissionState state,
            final PlayerQuarantine quarantine
        ) {
            this.player = player;
            this.state = state;
            this.quarantine = quarantine;
        }

        /**
         * The field is cleared before cancelling, so a second call finds null and does nothing.
         */
        private void cancelRequest() {
            final CompletableFuture<?> request = pending;
            pending = null;
            if (request != null) request.cancel(true);
        }
    }

    /**
     * Snapshots a player's position, rotation, motion, game mode, flags, abilities, speeds,
     * selected slot and inventory so the quarantine can be undone; released makes release run once
     * and stops enforce afterwards.
     */
    static final class PlayerQuarantine {
        private final ServerLevel level;
        private final double x;
        private final double y;
        private final double z;
        private final float yRot;
        private final float xRot;
        private final Vec3 deltaMovement;
        private final GameType gameType;
        private final boolean invisible;
        private final boolean invulnerable;
        private final boolean noGravity;
        private final boolean abilityInvulnerable;
        private final boolean flying;
        private final boolean mayfly;
        private final boolean instabuild;
        private final boolean mayBuild;
        private final float flyingSpeed;
        private final float walkingSpeed;
        private final int selected;
        private final List<ItemStack> inventory;
        private boolean released;

        // Detects a player still carrying the quarantine flags from an earlier session.
        static boolean looksLikeLeftoverQuarantine(
            final boolean noGravity,
            final boolean abilityInvulnerable,
            final boolean flying,
            final boolean mayfly,
            final boolean instabuild,
            final boolean mayBuild
        ) {
            // All six conditions must hold, so a player with just some of these flags set is
            // taken at face value.
            return noGravity
                && abilityInvulnerable
                && flying
                && mayfly
                && !instabuild
                && !mayBuild;
        }

        /**
         * When the player already shows the leftover pattern, the snapshot stores those flags as
         * false and mayBuild as true, so release does not reinstate the quarantine.
         */
        private PlayerQuarantine(final ServerPlayer player) {
            level = player.m_284548_();
            x = player.m_20185_();
            y = player.m_20186_();
            z = player.m_20189_();
            yRot = player.m_146908_();
            xRot = player.m_146909_();
            deltaMovement = player.m_20184_();
            final Abilities abilities = player.m_150110_();
            final boolean leftover = looksLikeLeftoverQuarantine(
                player.m_20068_(),
                abilities.f_35934_,
                abilities.f_35935_,
                abilities.f_35936_,
                abilities.f_35937_,
                abilities.f_35938_
            );
            // A leftover player seen in spectator mode records m_130008_ of f_8924_ as the mode to
            // restore instead of spectator.
            final GameType current = player.f_8941_.m_9290_();
            gameType = leftover && current == GameType.SPECTATOR
                ? player.f_8924_.m_130008_()
                : current;
            invisible = !leftover && player.m_20145_();
            invulnerable = !leftover && player.m_20147_();
            noGravity = !leftover && player.m_20068_();
            abilityInvulnerable = !leftover && abilities.f_35934_;
            flying = !leftover && abilities.f_35935_;
            mayfly = !leftover && abilities.f_35936_;
            instabuild = abilities.f_35937_;
            mayBuild = leftover || abilities.f_35938_;
            flyingSpeed = abilities.m_35942_();
            walkingSpeed = abilities.m_35947_();
            selected = player.m_150109_().f_35977_;
            // One snapshot per slot, in slot order, sized to the inventory's slot count at capture
            // time.
            inventory = new ArrayList<>(player.m_150109_().m_6643_());
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                inventory.add(player.m_150109_().m_8020_(slot).m_41777_());
            }
        }

        /**
         * Sets the forced state once at quarantine start, then enforce applies the rest, so the
         * first tick already sees the full lock.
         */
        private void apply(final ServerPlayer player) {
            player.m_6915_();
            player.m_143403_(GameType.SPECTATOR);
            player.m_6842_(true);
            player.m_20331_(true);
            player.m_20242_(true);
            enforce(player);
        }

        // Keeps the player frozen in spectator mode at the captured position.
        private void enforce(final ServerPlayer player) {
            // After release this is a no-op, even if a tick event still reaches it.
            if (released) return;
            if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
                player.m_143403_(GameType.SPECTATOR);
            }
            player.m_6842_(true);
            player.m_20331_(true);
            player.m_20242_(true);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            final Abilities abilities = player.m_150110_();
            abilities.f_35934_ = true;
            abilities.f_35935_ = true;
            abilities.f_35936_ = true;
            abilities.f_35937_ = false;
            abilities.f_35938_ = false;
            // Inventory is reverted on every call, so any item change made while quarantined is
            // undone on the next tick.
            restoreInventory(player);
            // A player in another level is moved back across levels; within the same level, a move
            // is sent only when m_20275_ exceeds 0.0001, so a player already at the captured point
            // is not moved again each tick.
            if (player.m_284548_() != level) {
                player.m_8999_(level, x, y, z, yRot, xRot);
            } else if (player.m_20275_(x, y, z) > 0.0001D) {
                player.f_8906_.m_9774_(x, y, z, yRot, xRot);
            }
            player.m_6885_();
        }

        /**
         * Restores inventory first, then writes each captured value back, including game mode,
         * flags, motion, abilities and speeds.
         */
        private void release(final ServerPlayer player) {
            if (released) return;
            released = true;
            restoreInventory(player);
            player.m_143403_(gameType);
            player.m_6842_(invisible);
            player.m_20331_(invulnerable);
            player.m_20242_(noGravity);
            player.m_20256_(deltaMovement);
            final Abilities abilities = player.m_150110_();
            abilities.f_35934_ = abilityInvulnerable;
            abilities.f_35935_ = flying;
            abilities.f_35936_ = mayfly;
            abilities.f_35937_ = instabuild;
            abilities.f_35938_ = mayBuild;
            abilities.m_35943_(flyingSpeed);
            abilities.m_35948_(walkingSpeed);
            player.m_6885_();
        }

        /**
         * Only slots present in the snapshot are compared, and the inventory is marked changed and
         * resynced only when the selected slot or some slot differed.
         */
        private void restoreInventory(final ServerPlayer player) {
            boolean changed = player.m_150109_().f_35977_ != selected;
            player.m_150109_().f_35977_ = selected;
            for (int slot = 0; slot < inventory.size(); slot++) {
                final ItemStack expected = inventory.get(slot);
                if (!ItemStack.m_41728_(expected, player.m_150109_().m_8020_(slot))) {
                    player.m_150109_().m_6836_(slot, expected.m_41777_());
                    changed = true;
                }
            }
            if (changed) {
                player.m_150109_().m_6596_();
                player.f_36095_.m_38946_();
            }
        }
    }

    /**
     * ticks is only touched by onServerTick, which runs on the server thread.
     */
    private static final class ServerEvents {
        private int ticks;

        /**
         * Highest priority makes the quarantine take effect before other mods' login handlers run.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPlayerLogin(final PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                join(player, System.currentTimeMillis());
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                final RuntimeEntry entry = ENTRIES.get(player.m_20148_());
                // A logout from a replaced session comes on its own connection and leaves the new
                // entry untouched; two-argument remove only succeeds if this entry is still mapped.
                if (entry == null || entry.player.f_8906_ != player.f_8906_) return;
                // Order matters: the pending request is cancelled first, then the player's own
                // state is restored, then ADMISSIONS is told the session ended.
                if (ENTRIES.remove(player.m_20148_(), entry)) {
                    entry.cancelRequest();
                    entry.quarantine.release(player);
                    ADMISSIONS.leave(player.m_20148_(), entry.state);
                }
            }
        }

        /**
         * Login, logout and game-mode change events pass through; any other cancelable PlayerEvent
         * of a blocked player is cancelled, including events already cancelled earlier, since
         * receiveCanceled is set.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onPlayerAction(final PlayerEvent event) {
            if (event.getEntity() instanceof ServerPlayer player && blocked(player)) {
                if (event instanceof PlayerEvent.PlayerLoggedInEvent
                    || event instanceof PlayerEvent.PlayerLoggedOutEvent
                    || event instanceof PlayerEvent.PlayerChangeGameModeEvent) return;
                if (event.isCancelable()) event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onBlockBreak(final BlockEvent.BreakEvent event) {
            if (event.getPlayer() instanceof ServerPlayer player && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onBlockPlace(final BlockEvent.EntityPlaceEvent event) {
            if (event.getEntity() instanceof ServerPlayer player && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onLivingAttack(final LivingAttackEvent event) {
            // Damage whose source entity from m_7639_ is a blocked player is cancelled.
            if (event.getSource().m_7639_() instanceof ServerPlayer player
                && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onProjectileSpawn(final EntityJoinLevelEvent event) {
            // A projectile whose owner from m_19749_ is a blocked player is not allowed to join
            // the level at all.
            if (event.getEntity() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer player
                && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onProjectileImpact(final ProjectileImpactEvent event) {
            if (event.getProjectile().m_19749_() instanceof ServerPlayer player
                && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onCommand(final CommandEvent event) {
            // Commands are cancelled when the command source's entity from m_81373_ is a blocked
            // player.
            if (event.getParseResults().getContext().getSource().m_81373_()
                instanceof ServerPlayer player
                && blocked(player)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onChat(final ServerChatEvent event) {
            if (blocked(event.getPlayer())) event.setCanceled(true);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onContainerOpen(final PlayerContainerEvent.Open event) {
            // This event is not cancelled; m_6915_, the same call apply starts with, is invoked on
            // the player instead.
            if (event.getEntity() instanceof ServerPlayer player && blocked(player)) {
                player.m_6915_();
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPlayerTick(final TickEvent.PlayerTickEvent event) {
            // Runs once per tick, in the START phase, for server-side players only.
            if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayer player)) return;
            final RuntimeEntry entry = entry(player);
            if (entry != null && ADMISSIONS.isBlocked(player.m_20148_(), entry.state)) {
                entry.quarantine.enforce(player);
            }
        }

        @SubscribeEvent
        public void onServerTick(final TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            if (++ticks < LEASE_CHECK_TICKS) return;
            ticks = 0;
            final long now = System.currentTimeMillis();
            // The values are copied because validate and disconnect can change ENTRIES during the
            // loop; entries replaced meanwhile are skipped.
            for (final RuntimeEntry entry : List.copyOf(ENTRIES.values())) {
                if (ENTRIES.get(entry.player.m_20148_()) != entry) continue;
                // A denial from poll disconnects the player; otherwise shouldValidate decides
                // whether a new lease check starts.
                final AdmissionState.Completion completion = entry.state.poll(now);
                if (completion.denied()) {
                    disconnect(entry.player, completion.message());
                } else if (entry.state.shouldValidate(now)) {
                    validate(entry, now);
                }
            }
        }

        @SubscribeEvent
        public void onServerStopping(final ServerStoppingEvent event) {
            // Every entry is cancelled and its quarantine released before the map is cleared and
            // ADMISSIONS is shut down.
            for (final RuntimeEntry entry : ENTRIES.values()) {
                entry.cancelRequest();
                entry.quarantine.release(entry.player);
            }
            ENTRIES.clear();
            ADMISSIONS.shutdown();
        }
    }
}
