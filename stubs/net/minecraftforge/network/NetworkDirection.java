// Stand-in for Forge 47's NetworkDirection.
package net.minecraftforge.network;

/**
 * Forge also has client-bound and login directions.
 */
public enum NetworkDirection {
    PLAY_TO_SERVER
}
