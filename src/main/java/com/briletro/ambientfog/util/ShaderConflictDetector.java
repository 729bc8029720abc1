/*
 * Reports when shader files are served by a source whose id does not contain this mod's id, for
 * three features: story clouds, the cloud shader and the sky shader. For each feature it looks up
 * the source of one or two shader files in the client's resource manager. It classifies the first
 * non-matching source as a mod, a resource pack or unknown. Story clouds first checks a short list
 * of known clashing mods, which must be loaded and appear in a source string. Each public query
 * recomputes everything from the live resource manager; nothing is cached.
 */
package com.briletro.ambientfog.util;

import com.briletro.ambientfog.AmbientFogClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ShaderConflictDetector {

    public enum Feature {
        STORY_CLOUDS,
        CLOUD_SHADER,
        SKY_SHADER
    }

    public enum ConflictType {
        MOD,
        RESOURCE_PACK,
        UNKNOWN
    }

    /**
     * name is a display label (mod name, pack name or raw source); source is the raw pack id or,
     * for a known mod, its mod id.
     */
    public record ShaderConflict(
            Feature feature,
            ConflictType type,
            String name,
            String source
    ) {}

    /**
     * Any source string containing this id counts as this mod's own, so packs whose ids include it
     * also pass.
     */
    private static final String MOD_ID = "atmospherics";
    private static final Identifier CLOUD_SHADER_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/rendertype_clouds.vsh");
    private static final Identifier CLOUD_INCLUDE_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/include/mcsm.glsl");
    private static final Identifier SKY_VERTEX_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.vsh");
    private static final Identifier SKY_FRAGMENT_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.fsh");
    private static final String[] KNOWN_STORY_CLOUD_CONFLICT_MODS = {
            "bedrockify"
    };

    private ShaderConflictDetector() {}

    /**
     * Returns at most one conflict per feature, so between zero and three entries; the cloud
     * vertex shader can be reported under both STORY_CLOUDS and CLOUD_SHADER.
     */
    public static List<ShaderConflict> getActiveConflicts() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return List.of();
        }

        var manager = client.getResourceManager();
        List<ShaderConflict> conflicts = new ArrayList<>();

        // A known conflicting mod takes precedence and replaces the generic story-cloud check, so
        // its name comes from its metadata rather than from source matching.
        String knownConflictMod = getKnownConflictMod(manager, KNOWN_STORY_CLOUD_CONFLICT_MODS, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        if (knownConflictMod != null) {
            conflicts.add(toKnownModConflict(Feature.STORY_CLOUDS, knownConflictMod));
        } else {
            addConflictIfPresent(conflicts, Feature.STORY_CLOUDS, manager, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        }
        addConflictIfPresent(conflicts, Feature.CLOUD_SHADER, manager, CLOUD_SHADER_ID);
        addConflictIfPresent(conflicts, Feature.SKY_SHADER, manager, SKY_VERTEX_ID, SKY_FRAGMENT_ID);

        return conflicts;
    }

    /**
     * Runs a full detection pass on each call, as does getConflictCount below.
     */
    public static ShaderConflict getStoryCloudConflict() {
        for (ShaderConflict conflict : getActiveConflicts()) {
            if (conflict.feature == Feature.STORY_CLOUDS) {
                return conflict;
            }
        }
        return null;
    }

    public static int getConflictCount() {
        return getActiveConflicts().size();
    }

    /**
     * Logs the source string of each of the four shader files, including "missing" for absent
     * ones.
     */
    public static void logDiagnostics() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return;
        }

        var manager = client.getResourceManager();
        AmbientFogClient.logShaderDiagnostic(CLOUD_SHADER_ID, getResourceSource(manager, CLOUD_SHADER_ID));
        AmbientFogClient.logShaderDiagnostic(CLOUD_INCLUDE_ID, getResourceSource(manager, CLOUD_INCLUDE_ID));
        AmbientFogClient.logShaderDiagnostic(SKY_VERTEX_ID, getResourceSource(manager, SKY_VERTEX_ID));
        AmbientFogClient.logShaderDiagnostic(SKY_FRAGMENT_ID, getResourceSource(manager, SKY_FRAGMENT_ID));
    }

    public static Component featureLabel(Feature feature) {
        return switch (feature) {
            case STORY_CLOUDS -> Component.translatable("screen.ambientfog.conflict.feature.story_clouds");
            case CLOUD_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.cloud_shader");
            case SKY_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.sky_shader");
        };
    }

    // Records a conflict for the first resource that is not served by this mod.
    private static void addConflictIfPresent(
            List<ShaderConflict> conflicts,
            Feature feature,
            ResourceManager manager,
            Identifier... ids
    ) {
        // ids are checked in order and the first non-matching one wins; e.g. for sky, if sky.vsh
        // comes from this mod but sky.fsh from a pack, the fragment shader's source is reported.
        String offendingSource = null;
        for (Identifier id : ids) {
            String source = getResourceSource(manager, id);
            if (!isAtmosphericsSource(source)) {
                offendingSource = source;
                break;
            }
        }

        if (offendingSource == null) {
            return;
        }

        // The mod lookup runs first but returns null for anything that looks like a pack source,
        // so those fall through to the next branch.
        String modName = resolveModNameBySource(offendingSource);
        if (modName != null) {
            conflicts.add(new ShaderConflict(feature, ConflictType.MOD, modName, offendingSource));
            return;
        }

        if (isResourcePackSource(offendingSource)) {
            conflicts.add(new ShaderConflict(feature, ConflictType.RESOURCE_PACK, extractResourcePackName(offendingSource), offendingSource));
            return;
        }

        // Anything else, including the "missing" marker for an absent resource, is reported as
        // UNKNOWN with the raw source as its name.
        conflicts.add(new ShaderConflict(feature, ConflictType.UNKNOWN, offendingSource, offendingSource));
    }

    private static ShaderConflict toKnownModConflict(Feature feature, String modId) {
        // Falls back to the raw id if no container is found.
        String name = FabricLoader.getInstance()
                .getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(modId);
        return new ShaderConflict(feature, ConflictType.MOD, name, modId);
    }

    private static String getKnownConflictMod(ResourceManager manager, String[] modIds, Identifier... ids) {
        for (String modId : modIds) {
            if (!FabricLoader.getInstance().isModLoaded(modId)) {
                continue;
            }

            for (Identifier id : ids) {
                String source = getResourceSource(manager, id);
                // Case-insensitive substring match of the mod id against the resource's source.
                if (source != null && source.toLowerCase().contains(modId.toLowerCase())) {
                    return modId;
                }
            }
        }
        return null;
    }

    /**
     * An absent resource yields the string "missing" rather than null, so callers treat it as a
     * non-matching source.
     */
    private static String getResourceSource(ResourceManager manager, Identifier id) {
        return manager.getResource(id)
                .map(ShaderConflictDetector::describeResourceSource)
                .orElse("missing");
    }

    private static String describeResourceSource(Resource resource) {
        try {
            // Any Throwable from sourcePackId, or a blank id, falls back to the resource's
            // toString.
            String packId = resource.sourcePackId();
            if (packId != null && !packId.isBlank()) {
                return packId;
            }
        } catch (Throwable ignored) {}

        return resource.toString();
    }

    private static boolean isAtmosphericsSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }
        return source.equals(MOD_ID) || source.contains(MOD_ID);
    }

    /**
     * Returns the display name of the first loaded mod, in getAllMods order, whose lowercased id
     * equals or appears inside the lowercased source.
     */
    private static String resolveModNameBySource(String source) {
        if (source == null || source.isBlank() || isResourcePackSource(source)) {
            return null;
        }

        String normalized = source.toLowerCase();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String modId = mod.getMetadata().getId();
            if (modId == null || modId.isBlank()) {
                continue;
            }

            String idLower = modId.toLowerCase();
            if (normalized.equals(idLower) || normalized.contains(idLower)) {
                return mod.getMetadata().getName();
            }
        }

        return null;
    }

    private static boolean isResourcePackSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }

        String s = source.toLowerCase();
        // A source counts as a pack if it starts with file/, file\ or server/, or contains .zip or
        // resourcepack anywhere.
        return s.startsWith("file/")
                || s.startsWith("file\\")
                || s.contains(".zip")
                || s.contains("resourcepack")
                || s.startsWith("server/");
    }

    private static String extractResourcePackName(String source) {
        if (source == null || source.isBlank()) {
            return "unknown";
        }

        // Takes the part after the last slash; e.g. "file/Cozy Fog.zip" becomes "Cozy Fog", while
        // "file/" has nothing after its slash and is kept whole.
        String normalized = source.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String tail = slash >= 0 && slash + 1 < normalized.length() ? normalized.substring(slash + 1) : normalized;

        // The length check keeps a bare ".zip" from being cut to an empty name.
        if (tail.endsWith(".zip") && tail.length() > 4) {
            tail = tail.substring(0, tail.length() - 4);
        }

        // A blank tail, such as whitespace after the last slash, falls back to the whole source.
        return tail.isBlank() ? source : tail;
    }
}
