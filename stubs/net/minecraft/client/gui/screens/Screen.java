// Stand-in for Minecraft 1.20.1's Screen: a screen holding its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    /** The widgets (listeners) on the screen. */
    public final List<Object> children = new ArrayList<>();
}
