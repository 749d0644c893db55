package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import example.ExampleHost;
import launchercontrol.ControlServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Points the mod's settings at the control stand-in on a free local port and loads the mod once
 * for the test JVM, as Forge would; each test then starts a new client process and server.
 */
final class Fixture {
    static final Path LEASES;
    static HttpServer control;

    static {
        try {
            Path dir = Files.createTempDirectory("exitonleave");
            LEASES = Files.writeString(dir.resolve("leases.txt"), "");
            // Port 0 takes a free port; the port actually bound is read back for the URL.
            control = ControlServer.start(0, LEASES, null, null);
            // Set before the mod loads, since the mod reads renteria.distribution once.
            System.setProperty("renteria.distribution", "public");
            System.setProperty("renteria.controlUrl",
                "http://127.0.0.1:" + control.getAddress().getPort() + "/lease");
            System.setProperty("renteria.leaseFile", dir.resolve("lease.json").toString());
            ExampleHost.load(Dist.CLIENT, ExitOnLeaveMod.class, ClientLockEvents.class);
        } catch (Exception failure) {
            // If this fails, every later use of Fixture in this JVM fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private Fixture() {
    }

    /** A new client process, whose launcher wrote this lease file (none for null), and server. */
    static ExampleHost host(String leaseJson) throws Exception {
        Minecraft.start();
        // These names must match the fields of ClientLockEvents; a rename fails here with
        // NoSuchFieldException.
        for (String name : new String[] {"REMOTE_SESSION", "STOPPING"}) {
            ((AtomicBoolean) field(name).get(null)).set(false);
        }
        field("disconnectedTicks").setInt(null, -1);
        field("titleTicks").setInt(null, -1);
        // Drops the lease held from an earlier test, so only the file written below counts.
        LeaseFile.forget();
        // Deleted first, so a null lease leaves no file behind.
        Files.deleteIfExists(leaseFile());
        if (leaseJson != null) Files.writeString(leaseFile(), leaseJson);
        return new ExampleHost();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ClientLockEvents.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Path leaseFile() {
        return Path.of(System.getProperty("renteria.leaseFile"));
    }

    /** A well-formed token of one repeated character. */
    static String token(char c) {
        return String.valueOf(c).repeat(43);
    }

    static String leaseJson(String token) {
        return "{\"token\":\"" + token + "\"}";
    }

    /** A new client and server; the control stand-in lists the client's lease as issued to Steve. */
    static ExampleHost hostWithListedLease(char tokenChar) throws Exception {
        // Appended, so leases listed by earlier tests stay listed; each test uses its own token
        // character.
        Files.writeString(LEASES, token(tokenChar) + " Steve\n", StandardOpenOption.APPEND);
        return host(leaseJson(token(tokenChar)));
    }

    static void tickUntil(ExampleHost host, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            host.tick();
            // The sleep gives the HTTP answers time to arrive between ticks.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), "condition not reached in 5 s");
    }

    /** Released from quarantine: out of spectator mode. */
    static boolean admitted(ServerPlayer player) {
        return player.f_8941_.m_9290_() != GameType.SPECTATOR;
    }

    static String kickMessage(ServerPlayer player) {
        var reason = player.f_8906_.disconnectReason;
        return reason == null ? null : reason.getString();
    }

    /** Posts the event as the host does; true when it ended canceled. */
    static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }
}
