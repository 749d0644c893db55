// The example: plays the host's part on the stand-in game and Forge in stubs/. It loads the mod as
// Forge would, connects one client to the server as a player and runs ticks.
package example;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import ru.renteria.exitonleave.ClientLockEvents;
import ru.renteria.exitonleave.ExitOnLeaveMod;

/**
 * Drives one server and the one client in this JVM; players holds everyone logged in and not yet
 * logged out.
 */
public final class ExampleHost {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel();
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Constructs each @Mod class and registers each @Mod.EventBusSubscriber class of this side. */
    public static void load(Dist side, Class<?>... modClasses) throws ReflectiveOperationException {
        for (Class<?> type : modClasses) {
            // The @Mod class needs a public no-argument constructor; without one,
            // NoSuchMethodException leaves load.
            if (type.isAnnotationPresent(Mod.class)) type.getConstructor().newInstance();
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber is registered only when its value lists this side, so one whose value
            // names no side is never registered here.
            if (subscriber != null && List.of(subscriber.value()).contains(side)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
    }

    public ServerPlayer player(String nickname, UUID uuid) {
        return new ServerPlayer(server, level, new GameProfile(uuid, nickname));
    }

    /** The server logs the player in; a client without the mod does nothing more. */
    public ServerPlayer join(ServerPlayer player) {
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Connects the client as this player: the server logs the player in, then the client. */
    public ServerPlayer connect(ServerPlayer player) {
        // The server logs the player in before the client fields are set, so server handlers of
        // the login see no client connection yet.
        join(player);
        var client = Minecraft.m_91087_();
        client.connection = player;
        client.currentServer = new ServerData();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return player;
    }

    /** One server tick and one client tick; a player whose connection closed is logged out at once. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // Iterates a copy because logout, called from this class, removes from players.
        for (ServerPlayer player : List.copyOf(players)) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        // Runs after the END tick, so tasks queued by this tick's handlers run in the same tick.
        server.runTasks();
        for (ServerPlayer player : List.copyOf(players)) {
            // A kicked player leaves players here, before the client tick, so the client sees the
            // logout this same tick.
            if (!player.f_8906_.m_6198_()) logout(player);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        Minecraft.m_91087_().runTasks();
    }

    /** Logs the player out on the server and, if the client is connected as it, on the client. */
    public void logout(ServerPlayer player) {
        players.remove(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        var client = Minecraft.m_91087_();
        // Compared by identity: logging out any other player leaves the client connected.
        if (client.connection != player) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.connection = null;
        client.currentServer = null;
    }

    /** Stops the server as the game does: the stopping event first, then every player logs out. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        // A copy again, since logout removes each player from players while the list is walked.
        List.copyOf(players).forEach(this::logout);
        server.stop();
    }

    /** Arguments: the player's nickname and how many seconds to run at 20 ticks a second. */
    public static void main(String[] args) throws Exception {
        load(Dist.CLIENT, ExitOnLeaveMod.class, ClientLockEvents.class);
        var host = new ExampleHost();
        // A name-based UUID of "OfflinePlayer:" plus the nickname, so the same nickname gets the
        // same id on every run.
        var uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[0]).getBytes(StandardCharsets.UTF_8));
        var player = host.connect(host.player(args[0], uuid));
        // Seconds to nanoseconds: "1.5" gives 1_500_000_000 ns, about 30 ticks at 50 ms each plus
        // the tick time.
        long end = System.nanoTime() + (long) (Double.parseDouble(args[1]) * 1e9);
        while (System.nanoTime() < end && player.f_8906_.m_6198_()) {
            host.tick();
            Thread.sleep(50);
        }
        // Read before stop, because stopping releases quarantined players and would change the
        // game type.
        GameType gameType = player.f_8941_.m_9290_();
        String outcome = !player.f_8906_.m_6198_()
            ? "kicked: " + player.f_8906_.disconnectReason.getString()
            : gameType == GameType.SPECTATOR ? "still in quarantine" : "admitted, game type " + gameType;
        host.stop();
        // One more tick lets the client run the tasks queued by the logouts, such as its shutdown,
        // before isStopped is read.
        host.tick();
        System.out.println(args[0] + " " + outcome);
        System.out.println("client " + (Minecraft.m_91087_().isStopped() ? "closed" : "still open"));
    }
}
