// Stand-in for Minecraft 1.20.1's client: plain state the mod reads, set by the host.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public final class Minecraft extends BlockableEventLoop {
    private static Minecraft instance = new Minecraft();

    /** The screen shown now. */
    public Screen f_91080_;
    /** Host side: the remote server connected to; null in a local world or when not connected. */
    public ServerData currentServer;
    /** Host side: whether an integrated (singleplayer) server runs. */
    public boolean integratedServer;
    /** Host side: the server's player that this client's connection logs in as. */
    public ServerPlayer connection;

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Host side: starts a new client, which m_91087_ returns from then on. */
    public static Minecraft start() {
        return instance = new Minecraft();
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public boolean m_91091_() {
        return integratedServer;
    }

    public void m_91395_() {
        stop();
    }

    /** Host side: opens a screen unless the opening is canceled, then lets listeners see its widgets. */
    public void setScreen(Screen screen) {
        // A null screen stays null here; Minecraft opens the title screen when no level is loaded.
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(f_91080_, screen))) return;
        f_91080_ = screen;
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
    }
}
