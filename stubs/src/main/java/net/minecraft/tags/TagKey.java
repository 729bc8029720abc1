// Stand-in for Minecraft's TagKey: a named tag of a registry.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * No registry component, unlike Minecraft's TagKey.
 */
public record TagKey<T>(Identifier location) {
}
