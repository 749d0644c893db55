// Stand-in for Minecraft 1.20.1's ServerData: marks a remote server connection.
package net.minecraft.client.multiplayer;

public final class ServerData {
}
