/*
 * Tests the client-side lock through Forge events. Opening the world selection, world creation or
 * server list screen is refused. The disconnected and title screens lose their widgets and close
 * the client after a tick countdown, and leaving a remote server stops the client. Each test
 * starts from Fixture.host(null), which gives a new client and resets the lock's static flags and
 * tick counters; time advances only through host.tick.
 */
package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientLockTest {
    private ExampleHost host;
    private Minecraft client;

    @BeforeEach
    void startClient() throws Exception {
        host = Fixture.host(null);
        client = Minecraft.m_91087_();
    }

    private void ticks(int count) {
        for (int tick = 0; tick < count; tick++) host.tick();
    }

    /**
     * Fills the screen with three placeholder widgets and checks that opening it empties the list.
     */
    private void openWithWidgets(Screen screen) {
        screen.children.addAll(List.of("Singleplayer", "Multiplayer", "Quit"));
        client.setScreen(screen);
        assertTrue(screen.children.isEmpty());
    }

    @Test
    void worldSelectionWorldCreationAndServerListNeverOpen() {
        for (Screen locked : List.of(new SelectWorldScreen(), new CreateWorldScreen(), new JoinMultiplayerScreen())) {
            client.setScreen(locked);
            // A refused screen leaves client.f_91080_ null instead of being stored there.
            assertNull(client.f_91080_);
        }
        var other = new Screen();
        client.setScreen(other);
        assertSame(other, client.f_91080_);
    }

    @Test
    void disconnectedScreenIsStrippedAndClosesTheClientAfter80Ticks() {
        openWithWidgets(new DisconnectedScreen());
        // The countdown is counted in client ticks: 79 leave the client running and the 80th stops
        // it.
        ticks(79);
        assertFalse(client.isStopped());
        ticks(1);
        assertTrue(client.isStopped());
    }

    @Test
    void titleScreenIsStrippedAndClosesTheClientAfter600TicksUnlessLeftForAServer() throws Exception {
        openWithWidgets(new TitleScreen());
        ticks(599);
        assertFalse(client.isStopped());
        ticks(1);
        assertTrue(client.isStopped());

        host = Fixture.host(null);
        client = Minecraft.m_91087_();
        openWithWidgets(new TitleScreen());
        // Joining a remote server halfway through the title countdown cancels it: after 300 + 600
        // = 900 ticks the client is still running.
        ticks(300);
        client.currentServer = new ServerData();
        Fixture.post(new ClientPlayerNetworkEvent.LoggingIn());
        ticks(600);
        assertFalse(client.isStopped());
    }

    @Test
    void endOfARemoteSessionStopsTheClientOnce() {
        // A non-null currentServer at LoggingIn marks the session as remote, so its LoggingOut
        // stops the client on the next tick.
        client.currentServer = new ServerData();
        Fixture.post(new ClientPlayerNetworkEvent.LoggingIn());
        Fixture.post(new ClientPlayerNetworkEvent.LoggingOut());
        ticks(1);
        assertTrue(client.isStopped());
        // Asked again, a stopped client would refuse a second shutdown task.
        client.integratedServer = true;
        Fixture.post(new ClientPlayerNetworkEvent.LoggingOut());
        ticks(1);
    }

    @Test
    void endOfALocalWorldKeepsTheClientAndAnIntegratedServerStopsItOnTheNextTick() {
        // With currentServer left null the session counts as local, and its end alone does not
        // stop the client.
        Fixture.post(new ClientPlayerNetworkEvent.LoggingIn());
        Fixture.post(new ClientPlayerNetworkEvent.LoggingOut());
        ticks(1);
        assertFalse(client.isStopped());
        client.integratedServer = true;
        ticks(1);
        assertTrue(client.isStopped());
    }
}
