// Stand-in for Minecraft 1.20.1's MinecraftServer: its task queue and default game type.
package net.minecraft.server;

import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.GameType;

public class MinecraftServer extends BlockableEventLoop {
    /** Host side: the game type that new players get. */
    public GameType defaultGameType = GameType.SURVIVAL;

    public GameType m_130008_() {
        return defaultGameType;
    }
}
