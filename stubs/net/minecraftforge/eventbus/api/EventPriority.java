// Stand-in for Forge 47's EventPriority: listeners run highest first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    /**
     * Forge also has HIGH, LOW and LOWEST; only these two levels exist here.
     */
    HIGHEST, NORMAL
}
