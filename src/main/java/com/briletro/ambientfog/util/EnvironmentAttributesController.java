/*
 * Installs a custom environment attribute system on the client level so that fog color, fog start
 * and end distance, sky color and sunrise/sunset color are computed by
 * AtmosphericEnvironmentVisuals. tick compares the level's current system with the one it last
 * installed and rebuilds only when the level holds a different one. build adds the default layers
 * and the level's own layers, then five positional layers that each pass the incoming value,
 * position and level to the visuals code.
 */
package com.briletro.ambientfog.util;

import com.briletro.ambientfog.mixin.accessor.ClientWorldAccessor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

public final class EnvironmentAttributesController {
    // The level holds its system; a weak value keeps the system's layers (which capture the level) from pinning the key.
    private static final WeakHashMap<ClientLevel, WeakReference<EnvironmentAttributeSystem>> customSystems = new WeakHashMap<>();

    private EnvironmentAttributesController() {
    }

    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }

        ClientLevel level = client.level;
        ClientWorldAccessor accessor = (ClientWorldAccessor) level;
        EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributes();
        // This is null on the first tick for a level; a reference whose system was collected
        // returns null from get and so normally fails the identity check below.
        WeakReference<EnvironmentAttributeSystem> customized = customSystems.get(level);

        // Rebuild only when the level's attribute system was replaced.
        if (customized != null && current == customized.get()) {
            return;
        }

        // The new system is set on the level and recorded here, so the next tick sees it as
        // current and returns early.
        EnvironmentAttributeSystem updated = build(level, accessor);
        accessor.ambientfog$setEnvironmentAttributes(updated);
        customSystems.put(level, new WeakReference<>(updated));
    }

    private static EnvironmentAttributeSystem build(ClientLevel level, ClientWorldAccessor accessor) {
        EnvironmentAttributeSystem.Builder builder = EnvironmentAttributeSystem.builder()
                .addDefaultLayers(level);

        // Runs the level's own layer setup on the new builder, so the custom positional layers are
        // added after it.
        accessor.ambientfog$callAddEnvironmentAttributeLayers(builder);

        builder.addPositionalLayer(EnvironmentAttributes.FOG_COLOR, (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogColor(level, pos, original));

        builder.addPositionalLayer(EnvironmentAttributes.FOG_START_DISTANCE, (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogStart(level, pos, original));

        builder.addPositionalLayer(EnvironmentAttributes.FOG_END_DISTANCE, (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogEnd(level, pos, original));

        builder.addPositionalLayer(EnvironmentAttributes.SKY_COLOR, (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getSkyColor(level, pos, original));

        builder.addPositionalLayer(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getSunriseSunsetColor(level, pos, original));

        return builder.build();
    }
}
