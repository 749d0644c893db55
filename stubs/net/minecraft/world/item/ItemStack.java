// Stand-in for Minecraft 1.20.1's ItemStack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack m_41777_() {
        return new ItemStack(item, count);
    }

    public static boolean m_41728_(ItemStack first, ItemStack second) {
        return first.item.equals(second.item) && first.count == second.count;
    }
}
