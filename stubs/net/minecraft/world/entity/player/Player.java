// Stand-in for Minecraft 1.20.1's Player: profile, abilities, inventory and open container.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;

public class Player extends Entity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    public final InventoryMenu f_36095_ = new InventoryMenu();
    /** Host side: whether a container other than the inventory is open. */
    public boolean containerOpen;

    public Player(GameProfile profile) {
        super(profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public void m_6915_() {
        containerOpen = false;
    }

    /** Sends the abilities to the client; the stand-in client keeps none. */
    public void m_6885_() {
    }
}
