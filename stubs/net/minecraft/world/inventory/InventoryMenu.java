// Stand-in for Minecraft 1.20.1's InventoryMenu.
package net.minecraft.world.inventory;

public final class InventoryMenu {
    /** Sends the inventory to the client; the stand-in client keeps none. */
    public void m_38946_() {
    }
}
