// Stand-in for Minecraft 1.20.1's ResourceLocation: a namespaced name.
package net.minecraft.resources;

/**
 * Unlike Minecraft, no characters are checked; any namespace and path are kept.
 */
public record ResourceLocation(String namespace, String path) {
}
