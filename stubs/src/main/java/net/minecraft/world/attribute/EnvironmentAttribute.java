// Stand-in for Minecraft's EnvironmentAttribute: a named value with its vanilla value in a level.
package net.minecraft.world.attribute;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public record EnvironmentAttribute<T>(String name, Function<Level, T> vanilla) {
}
