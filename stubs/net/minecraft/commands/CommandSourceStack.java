// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command.
package net.minecraft.commands;

import net.minecraft.world.entity.Entity;

public final class CommandSourceStack {
    private final Entity entity;

    /** The entity running the command; null for the console. */
    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity m_81373_() {
        return entity;
    }
}
