// Stand-in for Minecraft 1.20.1's ServerLevel: a level that players stand in.
package net.minecraft.server.level;

public final class ServerLevel {
}
