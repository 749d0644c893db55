// Stand-in for Minecraft 1.20.1's ServerPlayer: plain state under the game's runtime names.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode f_8941_;
    private ServerLevel level;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(profile);
        this.f_8924_ = server;
        this.level = level;
        this.f_8941_ = new ServerPlayerGameMode(server.m_130008_());
    }

    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public void m_143403_(GameType gameType) {
        f_8941_.gameType = gameType;
    }

    /**
     * Only records the level and moves the player; the game's teleport also moves the player into
     * a different level.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        f_8906_.m_9774_(x, y, z, yRot, xRot);
    }
}
