// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl: a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private boolean connected = true;
    /** Host side: the message the connection was closed with, or null. */
    public Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public boolean m_6198_() {
        return connected;
    }

    public void m_9942_(Component reason) {
        connected = false;
        disconnectReason = reason;
    }

    /**
     * Moves the player at once, with no packet or client confirmation.
     */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.x = x;
        player.y = y;
        player.z = z;
        player.yRot = yRot;
        player.xRot = xRot;
    }
}
