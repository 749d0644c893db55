// Stand-in for Minecraft 1.20.1's ServerPlayerGameMode: the player's game type.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public final class ServerPlayerGameMode {
    GameType gameType;

    ServerPlayerGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    public GameType m_9290_() {
        return gameType;
    }
}
