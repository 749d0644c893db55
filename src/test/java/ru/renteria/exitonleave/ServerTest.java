/*
 * Tests the server side of the mod. A joining player is put into quarantine in spectator mode,
 * their join state is held fixed and restored on release, their actions are canceled until
 * admission, and they are kicked if no lease arrives. Players are driven through ExampleHost join,
 * connect, tick and logout, and through events posted straight to the Forge bus. join alone models
 * a client that sends no lease, while connect also logs the client in, and Fixture.admitted treats
 * leaving spectator mode as admission.
 */
package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import example.ExampleHost;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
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
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerTest {
    private ExampleHost host;

    @AfterEach
    void stopServer() {
        host.stop();
    }

    private static GameType gameType(ServerPlayer player) {
        return player.f_8941_.m_9290_();
    }

    private ServerPlayer playerWithListedLease(char tokenChar) throws Exception {
        host = Fixture.hostWithListedLease(tokenChar);
        return host.player("Steve", UUID.randomUUID());
    }

    @Test
    void modStartQuarantinesAJoiningPlayer() throws Exception {
        host = Fixture.host(null);
        // join posts only the server login, so no lease is sent, yet the player is quarantined at
        // once.
        var player = host.join(host.player("Steve", UUID.randomUUID()));
        assertEquals(GameType.SPECTATOR, gameType(player));
    }

    @Test
    void quarantineHoldsTheJoinStateAndReleaseRestoresIt() throws Exception {
        var player = playerWithListedLease('q');
        // The state set here before connect is the join state that quarantine holds and release
        // restores.
        player.m_143403_(GameType.CREATIVE);
        player.x = 10;
        player.m_20256_(new Vec3(1, 0, 0));
        player.m_150110_().f_35937_ = true;
        player.m_150110_().m_35948_(0.2F);
        player.m_150109_().f_35977_ = 3;
        player.m_150109_().m_6836_(0, new ItemStack("stone", 5));
        host.connect(player);
        assertEquals(GameType.SPECTATOR, gameType(player));
        // Quarantine switches to spectator, sets these three flags and zeroes the value m_20184_
        // returns.
        assertTrue(player.m_20145_() && player.m_20147_() && player.m_20068_());
        assertEquals(Vec3.f_82478_, player.m_20184_());

        // Changes made during quarantine are undone by the next player tick, which puts back x,
        // the game type and the m_150109_() values held from join.
        player.x = 50;
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, new ItemStack("dirt", 1));
        Fixture.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        assertEquals(10, player.x);
        assertEquals(GameType.SPECTATOR, gameType(player));
        assertEquals(3, player.m_150109_().f_35977_);
        assertTrue(ItemStack.m_41728_(new ItemStack("stone", 5), player.m_150109_().m_8020_(0)));

        Fixture.tickUntil(host, () -> Fixture.admitted(player));
        // Release restores CREATIVE and the m_20184_ value from before join, clears the quarantine
        // flags, and keeps f_35937_ and the 0.2F set through m_35948_.
        assertEquals(GameType.CREATIVE, gameType(player));
        assertFalse(player.m_20145_() || player.m_20147_() || player.m_20068_());
        assertEquals(new Vec3(1, 0, 0), player.m_20184_());
        var abilities = player.m_150110_();
        assertFalse(abilities.f_35934_ || abilities.f_35935_ || abilities.f_35936_);
        assertTrue(abilities.f_35937_ && abilities.f_35938_);
        assertEquals(0.2F, abilities.m_35947_());
    }

    @Test
    void leftoverQuarantineFlagsAreDroppedOnRelease() throws Exception {
        host = Fixture.host(null);
        var player = host.player("Steve", UUID.randomUUID());
        // Steve joins looking as a quarantine would leave him: spectator, both flags set, f_35938_
        // cleared; a logout without admission resets him to SURVIVAL with those flags dropped.
        player.m_143403_(GameType.SPECTATOR);
        player.m_20242_(true);
        player.m_6842_(true);
        var abilities = player.m_150110_();
        abilities.f_35934_ = true;
        abilities.f_35935_ = true;
        abilities.f_35936_ = true;
        abilities.f_35938_ = false;
        host.join(player);
        host.logout(player);
        assertEquals(GameType.SURVIVAL, gameType(player));
        assertFalse(player.m_20068_() || player.m_20145_());
        assertFalse(abilities.f_35934_ || abilities.f_35935_ || abilities.f_35936_);
        assertTrue(abilities.f_35938_);

        var builder = host.player("Alex", UUID.randomUUID());
        builder.m_20242_(true);
        var flags = builder.m_150110_();
        flags.f_35934_ = true;
        flags.f_35935_ = true;
        flags.f_35936_ = true;
        host.join(builder);
        host.logout(builder);
        // Alex has the same flags but is neither in spectator mode nor has m_6842_ set, so they
        // survive the logout.
        assertTrue(builder.m_20068_() && flags.f_35934_ && flags.f_35935_ && flags.f_35936_);
    }

    /**
     * One of each action the quarantine cancels; the anonymous cancelable PlayerEvent stands for
     * player events of any other kind.
     */
    private static List<Event> actions(ServerPlayer player) {
        var arrow = new Projectile(player);
        var command = new ParseResults<>(new CommandContextBuilder<>(new CommandSourceStack(player)));
        return List.of(new ServerChatEvent(player), new CommandEvent(command),
            new BlockEvent.BreakEvent(player), new BlockEvent.EntityPlaceEvent(player),
            new LivingAttackEvent(new DamageSource(player)), new EntityJoinLevelEvent(arrow),
            new ProjectileImpactEvent(arrow), new PlayerEvent(player) {
                @Override
                public boolean isCancelable() {
                    return true;
                }
            });
    }

    @Test
    void actionsAreBlockedUntilAdmission() throws Exception {
        var player = playerWithListedLease('a');
        host.connect(player);
        // post returns true when the event ended canceled; a game mode change passes, and opening
        // a container closes it again.
        for (Event action : actions(player)) assertTrue(Fixture.post(action), action.toString());
        assertFalse(Fixture.post(new PlayerEvent.PlayerChangeGameModeEvent(player)));
        player.containerOpen = true;
        Fixture.post(new PlayerContainerEvent.Open(player));
        assertFalse(player.containerOpen);

        Fixture.tickUntil(host, () -> Fixture.admitted(player));
        for (Event action : actions(player)) assertFalse(Fixture.post(action), action.toString());
    }

    @Test
    void noLeaseWithinTwoAndAHalfSecondsKicks() throws Exception {
        host = Fixture.host(null);
        long start = System.nanoTime();
        var player = host.join(host.player("Steve", UUID.randomUUID()));
        Fixture.tickUntil(host, () -> !player.f_8906_.m_6198_());
        // Without a token the deadline is 2.5 s; the 2.4 s lower bound on elapsed time leaves 0.1
        // s of slack.
        assertTrue(System.nanoTime() - start > 2_400_000_000L, "kicked before the 2.5 s deadline");
        assertEquals(AdmissionState.MESSAGE_REQUIRES_LAUNCHER, Fixture.kickMessage(player));
    }

    @Test
    void logoutForgetsTheSessionButALateLogoutOfAReplacedOneChangesNothing() throws Exception {
        host = Fixture.host(null);
        var uuid = UUID.randomUUID();
        var replaced = host.join(host.player("Steve", uuid));
        var current = host.join(host.player("Steve", uuid));
        // Both joins share a UUID, so the second replaces the first; the replaced session's late
        // logout leaves the current one quarantined with its chat canceled.
        host.logout(replaced);
        assertEquals(GameType.SPECTATOR, gameType(current));
        assertTrue(Fixture.post(new ServerChatEvent(current)));

        // Logging out the current session leaves it in SURVIVAL and stops canceling its chat.
        host.logout(current);
        assertEquals(GameType.SURVIVAL, gameType(current));
        assertFalse(Fixture.post(new ServerChatEvent(current)));
    }

    @Test
    void stoppingReleasesEveryoneAndForgetsSpentLeases() throws Exception {
        var admitted = playerWithListedLease('s');
        host.connect(admitted);
        Fixture.tickUntil(host, () -> Fixture.admitted(admitted));
        var waiting = host.join(host.player("Alex", UUID.randomUUID()));
        // The stopping event alone releases a player still waiting for a lease.
        Fixture.post(new ServerStoppingEvent());
        assertEquals(GameType.SURVIVAL, gameType(waiting));
        assertFalse(Fixture.post(new ServerChatEvent(waiting)));
        host.stop();

        // A new server admits token 's', which the stopped server had already consumed, so
        // stopping forgets consumed tokens.
        host = Fixture.host(Fixture.leaseJson(Fixture.token('s')));
        var next = host.connect(host.player("Steve", UUID.randomUUID()));
        Fixture.tickUntil(host, () -> Fixture.admitted(next));
    }
}
