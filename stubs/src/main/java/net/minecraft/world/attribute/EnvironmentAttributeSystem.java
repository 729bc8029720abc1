// Stand-in for Minecraft's EnvironmentAttributeSystem: an attribute's value at a position is its vanilla
// value in the level, handed through each positional layer in the order they were added.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttributeSystem {
    private final Level level;
    private final Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers;

    private EnvironmentAttributeSystem(Level level, Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers) {
        this.level = level;
        this.layers = layers;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos) {
        T value = attribute.vanilla().apply(level);
        for (PositionalLayer<?> layer : layers.getOrDefault(attribute, List.of())) {
            value = ((PositionalLayer<T>) layer).apply(value, pos, 1.0F);
        }
        return value;
    }

    @FunctionalInterface
    public interface PositionalLayer<T> {
        T apply(T original, Vec3 pos, float weight);
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers = new LinkedHashMap<>();
        private Level level;

        public Builder addDefaultLayers(Level level) {
            // This stub only stores the level and adds no layers, unlike Minecraft, which adds its
            // default layers here.
            this.level = level;
            return this;
        }

        public <T> Builder addPositionalLayer(EnvironmentAttribute<T> attribute, PositionalLayer<T> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(level, layers);
        }
    }
}
