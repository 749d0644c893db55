/*
 * Forge client event handlers that keep the client on a remote session: on login the lease token
 * is read and sent to the server, the world and server list screens are cancelled, and the client
 * is closed when the remote session logs out, when the disconnected screen stays up 80 ticks, or
 * when the title screen stays up 600 ticks. Static flags and tick counters are shared by the
 * handlers, and stopClient makes sure one close is scheduled at a time.
 */
package ru.renteria.exitonleave;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Locks the client to remote server sessions: local worlds and the server list
 * are blocked, and the client closes when the remote session ends, the
 * connection fails or the title screen is left idle.
 */
@Mod.EventBusSubscriber(modid = "exitonleave", value = Dist.CLIENT)
public final class ClientLockEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * REMOTE_SESSION marks a login that onLoggingIn flagged, so only its logout stops the client;
     * the tick counters use -1 for no running countdown.
     */
    private static final AtomicBoolean REMOTE_SESSION = new AtomicBoolean(false);
    private static final AtomicBoolean STOPPING = new AtomicBoolean(false);
    private static int disconnectedTicks = -1;
    private static int titleTicks = -1;

    private ClientLockEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        REMOTE_SESSION.set(Minecraft.m_91087_().m_91089_() != null);
        // Resetting both countdowns keeps a timer left from an earlier screen from closing the new
        // session.
        disconnectedTicks = -1;
        titleTicks = -1;
        LauncherLeaseNetwork.sendLeaseToServer(LauncherLeaseNetwork.readLeaseToken());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the end of a remote server session closes the client here.
        if (REMOTE_SESSION.compareAndSet(true, false)) {
            stopClient("remote server session ended");
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        var screen = event.getNewScreen();
        // Block world selection, world creation and the server list.
        if (screen instanceof SelectWorldScreen
                || screen instanceof CreateWorldScreen
                || screen instanceof JoinMultiplayerScreen) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScreenInitialized(ScreenEvent.Init.Post event) {
        var screen = event.getScreen();
        if (!(screen instanceof TitleScreen) && !(screen instanceof DisconnectedScreen)) {
            return;
        }
        // Strip every widget from the title and disconnected screens.
        for (var listener : List.copyOf(event.getListenersList())) {
            event.removeListener(listener);
        }
        if (screen instanceof DisconnectedScreen) {
            // 80 ticks, about 4 seconds at the normal 20 ticks per second; the title countdown is
            // cancelled.
            disconnectedTicks = 80;
            titleTicks = -1;
        } else {
            // Give quick play time to leave the title screen before closing.
            titleTicks = 600;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing runs once a stop is pending.
        if (event.phase != TickEvent.Phase.END || STOPPING.get()) {
            return;
        }

        var minecraft = Minecraft.m_91087_();
        // This check comes first and stops the client whatever screen is open.
        if (minecraft.m_91091_()) {
            stopClient("integrated server is not allowed");
        } else if (minecraft.f_91080_ instanceof DisconnectedScreen && disconnectedTicks >= 0) {
            if (--disconnectedTicks <= 0) {
                stopClient("server connection failed");
            }
        } else if (minecraft.f_91080_ instanceof TitleScreen && titleTicks >= 0) {
            if (--titleTicks <= 0) {
                stopClient("quick play did not leave the title screen");
            }
        }
    }

    private static void stopClient(String reason) {
        // Only the first caller schedules a close; reasons from later calls are dropped.
        if (!STOPPING.compareAndSet(false, true)) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        // The close runs as a task on the client's executor; if it throws, STOPPING is reset so a
        // later tick or event can try again.
        minecraft.execute(() -> {
            try {
                LOGGER.info("Closing locked RenteRia client: {}", reason);
                minecraft.m_91395_();
            } catch (RuntimeException error) {
                STOPPING.set(false);
                LOGGER.error("Could not close the locked RenteRia client", error);
            }
        });
    }
}
