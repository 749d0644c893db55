// Stand-in for Minecraft 1.20.1's DisconnectedScreen.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen extends Screen {
}
