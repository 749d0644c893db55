// Stand-in for Minecraft 1.20.1's Inventory: slots of item stacks and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    public int f_35977_;
    private final ItemStack[] items = new ItemStack[41];

    Inventory() {
        Arrays.fill(items, new ItemStack("air", 0));
    }

    public int m_6643_() {
        return items.length;
    }

    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** Marks the inventory changed; the stand-in keeps no change count. */
    public void m_6596_() {
    }
}
