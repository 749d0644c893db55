package ru.renteria.exitonleave;

import net.minecraftforge.fml.common.Mod;

/** The mod's entry point: Forge constructs it when it loads the mod. */
@Mod("exitonleave")
public final class ExitOnLeaveMod {
    public ExitOnLeaveMod() {
        // Runs once, when the mod is constructed, before any player can join.
        LauncherLeaseNetwork.register();
    }
}
