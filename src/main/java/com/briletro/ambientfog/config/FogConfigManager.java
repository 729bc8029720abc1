/*
 * Loads, saves, migrates and swaps a fog configuration kept as pretty-printed JSON in an
 * ambientfog folder under the Fabric config directory. It also manages a preset library built from
 * bundled classpath resources and user .json files in a presets subfolder. Loading, saving,
 * exporting and reloading all pass the config through normalize, which runs the versioned
 * migration steps in ascending order, stamps version 27 and fills or clamps each section, so
 * afterwards callers can rely on non-null sections and a non-empty biome map. The reload methods
 * build a fresh config, save it as biome_fog.json, then shallow-copy its fields into the caller's
 * live object. Local presets are config JSON plus an optional author key, each with an optional
 * same-stem .jpg preview that delete and rename keep in step.
 */
package com.briletro.ambientfog.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class FogConfigManager {
    /**
     * One shared instance serves both reading and writing, so every file this class writes is
     * pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Both resources are read through Class.getResourceAsStream, so the leading slash makes them
     * absolute classpath paths.
     */
    private static final String SOURCE_PRESET_RESOURCE = "/assets/atmospherics/presets/source_biome_fog.json";
    private static final String BUNDLED_PRESETS_RESOURCE = "/assets/atmospherics/presets/bundled_presets.json";

    /**
     * Resolved once, when the class initializes, so FabricLoader must already be available by
     * then.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("ambientfog");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("biome_fog.json");
    private static final Path PRESETS_DIR = CONFIG_DIR.resolve("presets");
    /**
     * Extra top-level JSON key: only exportPresetToPath writes it and only readLocalPresetAuthor
     * reads it back.
     */
    private static final String LOCAL_PRESET_AUTHOR_KEY = "presetAuthor";

    private FogConfigManager() {
    }

    /**
     * A missing file yields the bundled source preset, or plain defaults if that fails; the result
     * is normalized and written at once. An existing file is parsed and normalized but not
     * rewritten here. An empty file parses to null and falls back to defaults in memory only. Any
     * exception, including a Gson parse error, lands in the catch, which returns unsaved defaults.
     */
    public static FogConfig loadOrCreate() {
        try {
            ensureParent();
            if (!Files.exists(CONFIG_PATH)) {
                FogConfig created = createInitialConfig();
                normalize(created);
                save(created);
                return created;
            }

            try (Reader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                // Gson returns null rather than throwing when the document is empty.
                FogConfig loaded = GSON.fromJson(r, FogConfig.class);
                if (loaded == null) {
                    loaded = createDefault();
                }
                normalize(loaded);
                return loaded;
            }
        } catch (Exception ignored) {
            // The defaults are saved over an unreadable file: keep a copy of it beside the config.
            try {
                // This copy can itself fail, for example when the file was never created, and that
                // failure is ignored; REPLACE_EXISTING overwrites any earlier copy.
                Files.copy(CONFIG_PATH, CONFIG_PATH.resolveSibling("biome_fog.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignoredCopy) {
            }
            FogConfig fallback = createDefault();
            normalize(fallback);
            return fallback;
        }
    }

    /**
     * Normalizes the caller's object in place before writing, so the file always carries version
     * 27 and clamped values. I/O errors are swallowed, so callers get no signal when the write
     * fails.
     */
    public static void save(FogConfig config) {
        try {
            normalize(config);
            ensureParent();
            try (Writer w = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, w);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Unlike save, this writes to any path, creates missing parent folders and lets I/O errors
     * reach the caller. It still normalizes the passed config in place, so the caller's object
     * changes too.
     */
    public static void exportToPath(FogConfig config, Path targetPath) throws IOException {
        if (config == null || targetPath == null) {
            return;
        }
        normalize(config);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * Returns null for a null path or an empty file. Malformed JSON surfaces as an unchecked Gson
     * exception, not an IOException, which is why importFileAndReload catches Exception.
     */
    public static FogConfig importFromPath(Path sourcePath) throws IOException {
        if (sourcePath == null) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            FogConfig imported = GSON.fromJson(reader, FogConfig.class);
            if (imported == null) {
                return null;
            }
            normalize(imported);
            return imported;
        }
    }

    /**
     * Sorts ids by plain String order, so "minecraft:desert" comes before "minecraft:plains".
     * Because normalize runs first, the list is never empty.
     */
    public static List<String> sortedBiomeIds(FogConfig config) {
        normalize(config);
        return config.biomes.keySet().stream().sorted(Comparator.naturalOrder()).toList();
    }

    public static void ensureBiome(FogConfig config, String biomeId) {
        normalize(config);
        // An existing entry is kept unchanged; only a missing id, or one mapped to null, gets
        // fresh default settings.
        config.biomes.computeIfAbsent(biomeId, x -> new BiomeFogSettings());
    }

    /**
     * Replaces every top-level field with fixed values and new section objects, leaving plains as
     * the only biome. The version is set to 27 before normalize, so no migration step runs;
     * otherwise steps such as v24 and v25 would overwrite these fresh defaults.
     */
    public static void resetAllToDefaults(FogConfig config) {
        if (config == null) {
            return;
        }
        config.masterEnabled = false;
        config.disableTwilightRing = false;
        config.removeSkyInVoid = false;
        config.fogDensity = 1.0f;
        config.transitionColorTau = 2.0f;
        config.transitionDistanceTau = 2.0f;
        config.debugBiomeOnly = false;
        config.lastSeenModVersion = "";
        config.sky = new SkySettings();
        config.haze = new HazeSettings();
        config.clouds = new CloudsSettings();
        config.stars = new StarsSettings();
        config.weather = new WeatherSettings();
        config.savedColors = new ArrayList<>();
        config.biomes = new LinkedHashMap<>();
        config.biomes.put("minecraft:plains", new BiomeFogSettings());
        config.version = 27;
        normalize(config);
    }

    /**
     * The defaults are written to disk first, and only then copied into the live config, so a null
     * config still resets the file. After copyInto the live config shares its section objects and
     * collections with the saved instance.
     */
    public static void resetFileToDefaultsAndReload(FogConfig config) {
        FogConfig fresh = new FogConfig();
        resetAllToDefaults(fresh);
        save(fresh);

        if (config == null) {
            return;
        }
        copyInto(config, fresh);
        normalize(config);
    }

    /**
     * Falls back to the same defaults as resetFileToDefaultsAndReload when the bundled source
     * preset is missing or unreadable. A loaded preset is normalized before saving, which brings
     * older bundled versions up to version 27.
     */
    public static void resetFileToSourcePresetAndReload(FogConfig config) {
        FogConfig fresh = loadBundledSourcePreset();
        if (fresh == null) {
            fresh = new FogConfig();
            resetAllToDefaults(fresh);
        } else {
            normalize(fresh);
        }
        save(fresh);

        if (config == null) {
            return;
        }
        copyInto(config, fresh);
        normalize(config);
    }

    /**
     * Returns false for a null path, an empty file, or any read or parse error, and then leaves
     * both the file and the target untouched. save swallows its own write errors, so true reports
     * a successful import, not a successful write.
     */
    public static boolean importFileAndReload(FogConfig target, Path sourcePath) {
        try {
            FogConfig imported = importFromPath(sourcePath);
            if (imported == null) {
                return false;
            }
            save(imported);
            if (target != null) {
                copyInto(target, imported);
                normalize(target);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Bundled presets always come first, followed by local ones in their file-name order.
     */
    public static List<PresetEntry> listLibraryPresets() {
        List<PresetEntry> bundled = listBundledPresets();
        List<PresetEntry> local = listLocalPresets();
        return Stream.concat(bundled.stream(), local.stream()).toList();
    }

    /**
     * Files.list is not recursive, so only files directly in the presets folder appear. An I/O
     * error while listing yields an empty list. Each entry opens and parses its file once to find
     * the author, so listing cost grows with file sizes.
     */
    public static List<PresetEntry> listLocalPresets() {
        try {
            ensurePresetDir();
            try (Stream<Path> stream = Files.list(PRESETS_DIR)) {
                return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(path -> new PresetEntry(
                        PresetKind.LOCAL,
                        path.getFileName().toString(),
                        displayNameFromFile(path.getFileName().toString()),
                        readLocalPresetAuthor(path),
                        null,
                        path
                    ))
                    .toList();
            }
        } catch (IOException ignored) {
            return List.of();
        }
    }

    /**
     * Entries with a blank resource are dropped, since there is nothing to load. A blank id falls
     * back to the resource string, and a blank name falls back to displayNameFromFile(resource),
     * so "misty_morning.json" is shown as "misty morning".
     */
    public static List<PresetEntry> listBundledPresets() {
        BundledPresetIndex index = loadBundledPresetIndex();
        if (index == null || index.presets == null) {
            return List.of();
        }

        return index.presets.stream()
            .filter(Objects::nonNull)
            .filter(def -> def.resource != null && !def.resource.isBlank())
            .map(def -> new PresetEntry(
                PresetKind.DEFAULT,
                def.id != null && !def.id.isBlank() ? def.id : def.resource,
                def.name != null && !def.name.isBlank() ? def.name : displayNameFromFile(def.resource),
                null,
                def.resource,
                null
            ))
            .toList();
    }

    public static Path saveAsLocalPreset(FogConfig config, String presetName) throws IOException {
        return saveAsLocalPreset(config, presetName, null);
    }

    /**
     * Returns null when config is null or the sanitized name is blank. An existing preset with the
     * same name is overwritten, because the writer truncates the file.
     */
    public static Path saveAsLocalPreset(FogConfig config, String presetName, String presetAuthor) throws IOException {
        if (config == null) {
            return null;
        }
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) {
            return null;
        }

        ensurePresetDir();
        // Sanitizing replaces path separators and strips trailing dots, so a name such as ".."
        // becomes blank and is refused above; " My Fog. " ends up as "My Fog.json".
        Path target = PRESETS_DIR.resolve(safeName + ".json");
        exportPresetToPath(config, target, presetAuthor);
        return target;
    }

    /**
     * Copies the source bytes as they are, without parsing or normalizing, so the preset keeps the
     * source's version and content. A preset with the same name is replaced.
     */
    public static boolean saveImportedFileAsLocalPreset(Path sourcePath, String presetName) {
        if (sourcePath == null) {
            return false;
        }
        try {
            String safeName = sanitizePresetName(presetName);
            if (safeName.isBlank()) {
                return false;
            }
            ensurePresetDir();
            Path target = PRESETS_DIR.resolve(safeName + ".json");
            Files.copy(sourcePath, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Both paths are made absolute and normalized first, so a path such as
     * presets/../biome_fog.json resolves outside the folder and is refused. The matching .jpg
     * preview is removed too, but the result only reports whether the JSON file existed.
     */
    public static boolean deleteLocalPreset(Path presetPath) {
        if (presetPath == null) {
            return false;
        }
        try {
            Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
            Path normalizedPath = presetPath.toAbsolutePath().normalize();
            if (!normalizedPath.startsWith(normalizedDir)) {
                return false;
            }
            boolean deleted = Files.deleteIfExists(normalizedPath);
            Files.deleteIfExists(getLocalPresetPreviewPath(normalizedPath));
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the name sanitizes to blank or when either the source or the target lies
     * outside the presets folder. Move errors propagate. An existing preset with the target name
     * is replaced, and the preview follows only when the old one exists.
     */
    public static Path renameLocalPreset(Path presetPath, String presetName) throws IOException {
        if (presetPath == null) {
            return null;
        }
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) {
            return null;
        }
        Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
        Path normalizedPath = presetPath.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedDir)) {
            return null;
        }

        Path target = normalizedDir.resolve(safeName + ".json").normalize();
        if (!target.startsWith(normalizedDir)) {
            return null;
        }

        Files.move(normalizedPath, target, StandardCopyOption.REPLACE_EXISTING);
        Path oldPreview = getLocalPresetPreviewPath(normalizedPath);
        Path newPreview = getLocalPresetPreviewPath(target);
        if (Files.exists(oldPreview)) {
            Files.move(oldPreview, newPreview, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static Path getPresetsDir() {
        return PRESETS_DIR;
    }

    /**
     * Only a trailing ".json", in any case, is swapped for ".jpg", so "Night.JSON" maps to
     * "Night.jpg" while "notes.txt" maps to "notes.txt.jpg". A path without a parent resolves
     * inside the presets folder.
     */
    public static Path getLocalPresetPreviewPath(Path presetPath) {
        if (presetPath == null) {
            return null;
        }
        Path fileName = presetPath.getFileName();
        if (fileName == null) {
            return null;
        }
        String name = fileName.toString();
        String stem = name.toLowerCase(Locale.ROOT).endsWith(".json")
            ? name.substring(0, name.length() - 5)
            : name;
        Path parent = presetPath.getParent();
        return (parent == null ? PRESETS_DIR : parent).resolve(stem + ".jpg");
    }

    public static boolean applyPresetAndReload(FogConfig target, PresetEntry preset) {
        if (preset == null) {
            return false;
        }
        // The switch covers both kinds, so a new PresetKind constant would fail compilation here
        // until it is handled.
        return switch (preset.kind()) {
            case DEFAULT -> importBundledPresetAndReload(target, preset.resourcePath());
            case LOCAL -> importFileAndReload(target, preset.path());
        };
    }

    private static void ensureParent() throws IOException {
        Files.createDirectories(CONFIG_PATH.getParent());
    }

    private static void ensurePresetDir() throws IOException {
        Files.createDirectories(PRESETS_DIR);
    }

    /**
     * Serializes through a JSON tree instead of writing directly so the author key can be added
     * next to the config fields. The author is trimmed, and a null or blank author leaves the key
     * out.
     */
    private static void exportPresetToPath(FogConfig config, Path targetPath, String presetAuthor) throws IOException {
        if (config == null || targetPath == null) {
            return;
        }
        normalize(config);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        JsonObject root = GSON.toJsonTree(config).getAsJsonObject();
        if (presetAuthor != null && !presetAuthor.isBlank()) {
            root.addProperty(LOCAL_PRESET_AUTHOR_KEY, presetAuthor.trim());
        }
        try (Writer writer = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Relies on FogConfig's constructor to create the biomes map. The version is left at
     * FogConfig's own default, so normalize later runs whichever migrations that value triggers.
     */
    private static FogConfig createDefault() {
        FogConfig cfg = new FogConfig();
        cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        return cfg;
    }

    /**
     * The returned preset is not normalized here; loadOrCreate does that before saving.
     */
    private static FogConfig createInitialConfig() {
        FogConfig preset = loadBundledSourcePreset();
        if (preset != null) {
            return preset;
        }
        return createDefault();
    }

    private static FogConfig loadBundledSourcePreset() {
        return loadBundledPreset(SOURCE_PRESET_RESOURCE);
    }

    /**
     * Returns null when the resource is absent, empty, unreadable or malformed, and the result is
     * not normalized. A resource path without a leading slash is resolved relative to this class's
     * package.
     */
    private static FogConfig loadBundledPreset(String resourcePath) {
        try (InputStream stream = FogConfigManager.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BundledPresetIndex loadBundledPresetIndex() {
        try (InputStream stream = FogConfigManager.class.getResourceAsStream(BUNDLED_PRESETS_RESOURCE)) {
            if (stream == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, BundledPresetIndex.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same save-then-copy sequence as importFileAndReload, but for a classpath resource. The
     * resource path comes straight from the bundled index.
     */
    private static boolean importBundledPresetAndReload(FogConfig target, String resourcePath) {
        FogConfig imported = loadBundledPreset(resourcePath);
        if (imported == null) {
            return false;
        }
        normalize(imported);
        save(imported);
        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }
        return true;
    }

    /**
     * Trims, replaces each of \ / : * ? " < > | with an underscore, collapses whitespace runs to
     * one space, then removes trailing dots, trimming again after each one. For example "  a:b. .
     * " becomes "a_b. ." and then "a_b". Null gives an empty string, which callers treat as
     * rejection.
     */
    private static String sanitizePresetName(String presetName) {
        if (presetName == null) {
            return "";
        }
        String sanitized = presetName.trim()
            .replaceAll("[\\\\/:*?\"<>|]", "_")
            .replaceAll("\\s+", " ");
        while (sanitized.endsWith(".")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    /**
     * Unlike the other extension checks, this one is case-sensitive, so "My_Fog.JSON" is shown as
     * "My Fog.JSON". Directory parts are kept as they are.
     */
    private static String displayNameFromFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "Unnamed";
        }
        String name = fileName.endsWith(".json")
            ? fileName.substring(0, fileName.length() - 5)
            : fileName;
        return name.replace('_', ' ');
    }

    /**
     * Any read or parse failure returns null, so one bad file does not break listing. A
     * non-primitive author value is ignored, and a numeric one comes back as its string form.
     */
    private static String readLocalPresetAuthor(Path presetPath) {
        if (presetPath == null || !Files.isRegularFile(presetPath)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(presetPath, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has(LOCAL_PRESET_AUTHOR_KEY) || !object.get(LOCAL_PRESET_AUTHOR_KEY).isJsonPrimitive()) {
                return null;
            }
            String author = object.get(LOCAL_PRESET_AUTHOR_KEY).getAsString();
            return author == null || author.isBlank() ? null : author.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Mutates cfg in place and requires it to be non-null. Each migration runs only when the
     * stored version is below its threshold, in ascending order, so a version-9 config runs every
     * step from v10 through v27; the thresholds skip some numbers. Stamping version 27 afterwards
     * makes later calls skip every migration, so the clamps below are the only work left.
     */
    private static void normalize(FogConfig cfg) {
        if (cfg.version < 2) {
            migrateToV2Defaults(cfg);
        }
        if (cfg.version < 3) {
            migrateToV3SkyPerBiome(cfg);
        }
        if (cfg.version < 4) {
            migrateToV4FogAdvanced(cfg);
        }
        if (cfg.version < 8) {
            migrateToV8CloudPerBiome(cfg);
        }
        if (cfg.version < 9) {
            migrateToV9CloudNight(cfg);
        }
        // Steps v10 and v11 chain within a single pass: a stored night darkening of 0.65 becomes
        // 0.82 and then 0.95.
        if (cfg.version < 10) {
            migrateToV10DarkerCloudNight(cfg);
        }
        if (cfg.version < 11) {
            migrateToV11VeryDarkCloudNight(cfg);
        }
        if (cfg.version < 12) {
            migrateToV12NightSkyRenderToggle(cfg);
        }
        if (cfg.version < 13) {
            migrateToV13NightCloudRenderToggle(cfg);
        }
        if (cfg.version < 14) {
            migrateToV14NightFogDensity(cfg);
        }
        if (cfg.version < 16) {
            migrateToV16PerBiomeFogDensity(cfg);
        }
        if (cfg.version < 18) {
            migrateToV18BiomeEnabledFlag(cfg);
        }
        if (cfg.version < 19) {
            migrateToV19DayStarsSettings(cfg);
        }
        if (cfg.version < 20) {
            migrateToV20StoryCloudHeight(cfg);
        }
        if (cfg.version < 24) {
            migrateToV24SkyBlendTuning(cfg);
        }
        if (cfg.version < 25) {
            migrateToV25CloudFogColorMix(cfg);
        }
        if (cfg.version < 26) {
            migrateToV26HazeLayer(cfg);
        }
        if (cfg.version < 27) {
            migrateToV27PerBiomeHaze(cfg);
        }
        cfg.version = 27;
        if (cfg.lastSeenModVersion == null) {
            cfg.lastSeenModVersion = "";
        }

        // Clamps the global density to the range 0.2 to 5.0, so 0 becomes 0.2 and 7 becomes 5.0.
        if (cfg.fogDensity < 0.2f) {
            cfg.fogDensity = 0.2f;
        }
        if (cfg.fogDensity > 5.0f) {
            cfg.fogDensity = 5.0f;
        }

        sanitizeAdvanced(cfg);

        // Each section is replaced when null and then clamped by its own sanitize method, so
        // renderers never see a null section.
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.sanitize();

        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();

        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
        }
        cfg.clouds.sanitize();

        if (cfg.stars == null) {
            cfg.stars = new StarsSettings();
        }
        cfg.stars.sanitize();

        if (cfg.weather == null) {
            cfg.weather = new WeatherSettings();
        }
        cfg.weather.sanitize();

        if (cfg.savedColors == null) {
            cfg.savedColors = new ArrayList<>();
        }
        // Null entries become white and the top byte is masked off, so 0xFF123456 becomes
        // 0x123456. The list is then cut to its first 12 entries.
        cfg.savedColors.replaceAll(color -> color == null ? 0xFFFFFF : (color & 0xFFFFFF));
        if (cfg.savedColors.size() > 12) {
            cfg.savedColors = new ArrayList<>(cfg.savedColors.subList(0, 12));
        }

        if (cfg.biomes == null) {
            cfg.biomes = new LinkedHashMap<>();
        }
        // An empty map gets plains with default settings. Null values are kept in the map but
        // skipped when sanitizing.
        if (cfg.biomes.isEmpty()) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) {
                s.sanitize();
            }
        }
    }

    /**
     * DEFAULT entries carry resourcePath and a null path, while LOCAL entries carry a path and a
     * null resourcePath; only local entries can have an author.
     */
    public record PresetEntry(PresetKind kind, String id, String displayName, String author, String resourcePath, Path path) {

        public boolean isBundled() {
            return kind == PresetKind.DEFAULT;
        }
    }

    /**
     * DEFAULT marks a bundled classpath preset and LOCAL a file in the presets folder.
     */
    public enum PresetKind {
        DEFAULT,
        LOCAL
    }

    /**
     * Filled by Gson from the bundled index resource: a JSON object whose "presets" array holds
     * the definitions.
     */
    private static final class BundledPresetIndex {
        private List<BundledPresetDefinition> presets;
    }

    /**
     * Only resource is required; a blank id or name falls back to values derived from the resource
     * in listBundledPresets.
     */
    private static final class BundledPresetDefinition {
        private String id;
        private String name;
        private String resource;
    }

    /**
     * Replaces the plains entry with fresh defaults only when all four values match the legacy
     * defaults within 1e-4; any customized plains entry is left alone.
     */
    private static void migrateToV2Defaults(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        BiomeFogSettings plains = cfg.biomes == null ? null : cfg.biomes.get("minecraft:plains");
        if (plains != null && isLegacyDefault(plains.fogColor, plains.intensity, plains.startDistance, plains.endDistance)) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }
    }

    private static boolean isLegacyDefault(int fogColor, float intensity, float startDistance, float endDistance) {
        return fogColor == 0x59D2EE
            && Math.abs(intensity - 1.0f) < 1.0e-4f
            && Math.abs(startDistance - 5.0f) < 1.0e-4f
            && Math.abs(endDistance - 30.0f) < 1.0e-4f;
    }

    /**
     * Gives each biome whose sky color is 0 its fog color, unless that is 0 too.
     */
    private static void migrateToV3SkyPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.skyColor == 0 && s.fogColor != 0) {
                s.skyColor = s.fogColor;
            }
        }
    }

    private static void migrateToV4FogAdvanced(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.transitionColorTau <= 0.0f) {
            cfg.transitionColorTau = 2.0f;
        }
        if (cfg.transitionDistanceTau <= 0.0f) {
            cfg.transitionDistanceTau = 2.0f;
        }
    }

    /**
     * A cloud color of 0 takes the sky color, or white when the sky color is also 0.
     */
    private static void migrateToV8CloudPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.cloudColor == 0) {
                s.cloudColor = s.skyColor != 0 ? s.skyColor : 0xFFFFFF;
            }
        }
    }

    /**
     * A null clouds section is replaced and the step returns, leaving the new object's own
     * defaults. A value outside 0 to 1 is reset to 0.65.
     */
    private static void migrateToV9CloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (cfg.clouds.nightDarkening < 0.0f || cfg.clouds.nightDarkening > 1.0f) {
            cfg.clouds.nightDarkening = 0.65f;
        }
    }

    /**
     * Moves only the exact old default of 0.65, within 1e-4, to 0.82; custom values stay.
     */
    private static void migrateToV10DarkerCloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (Math.abs(cfg.clouds.nightDarkening - 0.65f) < 1.0e-4f) {
            cfg.clouds.nightDarkening = 0.82f;
        }
    }

    /**
     * Moves only the exact old default of 0.82, within 1e-4, to 0.95; custom values stay.
     */
    private static void migrateToV11VeryDarkCloudNight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (Math.abs(cfg.clouds.nightDarkening - 0.82f) < 1.0e-4f) {
            cfg.clouds.nightDarkening = 0.95f;
        }
    }

    /**
     * Sets the flag to true whatever the stored value was.
     */
    private static void migrateToV12NightSkyRenderToggle(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.renderNightSky = true;
    }

    /**
     * Forces the flag on, except when the clouds section was null and has just been replaced.
     */
    private static void migrateToV13NightCloudRenderToggle(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        cfg.clouds.renderNightClouds = true;
    }

    /**
     * Zero or negative night densities become 1.0; positive values stay.
     */
    private static void migrateToV14NightFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            if (s.nightFogDensity <= 0.0f) {
                s.nightFogDensity = 1.0f;
            }
        }
    }

    /**
     * Overwrites every biome's density with the global value, clamped the same way normalize
     * clamps it, so a global of 7 gives each biome 5.0.
     */
    private static void migrateToV16PerBiomeFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) {
            return;
        }

        float global = cfg.fogDensity;
        if (global < 0.2f) {
            global = 0.2f;
        }
        if (global > 5.0f) {
            global = 5.0f;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) {
                continue;
            }
            s.fogDensity = global;
        }
    }

    /**
     * Only when no biome is enabled does this step enable all of them; a config with at least one
     * enabled biome is unchanged.
     */
    private static void migrateToV18BiomeEnabledFlag(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty()) {
            return;
        }

        boolean hasEnabledBiome = false;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null && s.enabled) {
                hasEnabledBiome = true;
                break;
            }
        }
        if (hasEnabledBiome) {
            return;
        }

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) {
                s.enabled = true;
            }
        }
    }

    /**
     * Seeds the day star settings from the existing night values, so daytime starts out looking
     * the same as night.
     */
    private static void migrateToV19DayStarsSettings(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.stars == null) {
            cfg.stars = new StarsSettings();
            return;
        }
        cfg.stars.dayAmount = cfg.stars.amount;
        cfg.stars.dayBrightness = cfg.stars.brightness;
        cfg.stars.dayTwinkle = cfg.stars.twinkle;
    }

    /**
     * Fills in 3.5 only when the stored height is zero or negative.
     */
    private static void migrateToV20StoryCloudHeight(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (cfg.clouds.storeModeCloudHeight <= 0.0f) {
            cfg.clouds.storeModeCloudHeight = 3.5f;
        }
    }

    /**
     * Resets all four horizon blend values, overwriting whatever the file held.
     */
    private static void migrateToV24SkyBlendTuning(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        cfg.sky.fogBlendHorizon = 1.0f;
        cfg.sky.fogBlendHorizonRadius = 1.0f;
        cfg.sky.fogBlendHorizonGradient = 1.0f;
        cfg.sky.fogBlendHorizonShift = 0.0f;
    }

    private static void migrateToV25CloudFogColorMix(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        cfg.clouds.fogColorMixStrength = 0.0f;
    }

    /**
     * Ensures the global haze section exists and is clamped before v27 copies it.
     */
    private static void migrateToV26HazeLayer(FogConfig cfg) {
        if (cfg == null) {
            return;
        }
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
    }

    /**
     * Each biome gets its own copy of the global haze, so later per-biome edits are not shared. A
     * fresh HazeSettings is used as the template when this step runs alone on a config with no
     * haze section.
     */
    private static void migrateToV27PerBiomeHaze(FogConfig cfg) {
        if (cfg == null) {
            return;
        }

        HazeSettings template = cfg.haze == null ? new HazeSettings() : cfg.haze;
        if (cfg.biomes == null) {
            return;
        }

        for (BiomeFogSettings biome : cfg.biomes.values()) {
            if (biome == null) {
                continue;
            }
            biome.haze = template.copy();
            biome.haze.sanitize();
        }
    }

    /**
     * Clamps both transition times to the range 0.05 to 2.0. Step v4 has already turned zero or
     * negative values into 2.0, the upper bound.
     */
    private static void sanitizeAdvanced(FogConfig cfg) {
        if (cfg.transitionColorTau < 0.05f) {
            cfg.transitionColorTau = 0.05f;
        }
        if (cfg.transitionColorTau > 2.0f) {
            cfg.transitionColorTau = 2.0f;
        }
        if (cfg.transitionDistanceTau < 0.05f) {
            cfg.transitionDistanceTau = 0.05f;
        }
        if (cfg.transitionDistanceTau > 2.0f) {
            cfg.transitionDistanceTau = 2.0f;
        }
    }


    /**
     * Copies references, not values: afterwards target and source share their section objects, the
     * color list and the biome map. It does not normalize, so callers run normalize on the target
     * afterwards.
     */
    private static void copyInto(FogConfig target, FogConfig source) {
        target.version = source.version;
        target.masterEnabled = source.masterEnabled;
        target.disableTwilightRing = source.disableTwilightRing;
        target.removeSkyInVoid = source.removeSkyInVoid;
        target.fogDensity = source.fogDensity;
        target.transitionColorTau = source.transitionColorTau;
        target.transitionDistanceTau = source.transitionDistanceTau;
        target.debugBiomeOnly = source.debugBiomeOnly;
        target.lastSeenModVersion = source.lastSeenModVersion;
        target.sky = source.sky;
        target.haze = source.haze;
        target.clouds = source.clouds;
        target.stars = source.stars;
        target.weather = source.weather;
        target.savedColors = source.savedColors;
        target.biomes = source.biomes;
    }
}
