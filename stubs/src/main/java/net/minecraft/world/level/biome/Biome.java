// Stand-in for Minecraft's Biome: biomes are known here only by their registry ids.
package net.minecraft.world.level.biome;

public final class Biome {
}
