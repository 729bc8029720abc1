/*
 * Client entry point that loads the fog configuration, registers a key for opening the settings
 * screen, a per-tick handler and a debug HUD overlay, and offers static helpers to screens and
 * render code. Each end of client tick runs, in order: the environment attribute controller,
 * queued key presses, one stage of a pending preset-preview screenshot, and the shader diagnostics
 * check. The static fields are shared process-wide: the single mutable config, a per-biome
 * instant-apply deadline map, the what's-new flag and at most one pending preview.
 * scheduleLocalPresetPreviewCapture starts a preview, each tick advances it one stage, and
 * restorePresetPreviewState ends it by restoring HUD visibility and the caller's screen.
 */
package com.briletro.ambientfog;

import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.FogConfigManager;
import com.briletro.ambientfog.screen.BiomeListScreen;
import com.briletro.ambientfog.screen.FogConfigScreen;
import com.briletro.ambientfog.screen.NightFogScreen;
import com.briletro.ambientfog.screen.PresetLibraryScreen;
import com.briletro.ambientfog.screen.SkyConfigScreen;
import com.briletro.ambientfog.screen.StarsConfigScreen;
import com.briletro.ambientfog.screen.WeatherConfigScreen;
import com.briletro.ambientfog.screen.WhatsNewScreen;
import com.briletro.ambientfog.util.EnvironmentAttributesController;
import com.briletro.ambientfog.util.ShaderConflictDetector;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the config, flags and pending preview are shared by all callers for
 * the life of the client.
 */
public final class AmbientFogClient implements ClientModInitializer {
    public static final String MOD_ID = "atmospherics";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static FogConfig config;
    private static KeyMapping openScreenKey;
    /**
     * Deadlines come from System.nanoTime(); markInstantApply adds entries and
     * shouldInstantApplyFor removes them lazily, only when they are queried after expiry.
     */
    private static final Map<String, Long> instantApplyUntilNanos = new HashMap<>();
    /**
     * Set once diagnostics are logged for the current store-mode period; clearing it makes the
     * next tick log again.
     */
    private static boolean shaderDiagLogged = false;
    /**
     * Store-mode value seen on the previous tick, used to detect the switch from off to on.
     */
    private static boolean previousStoreModeState = false;
    private static String currentModVersion = "unknown";
    private static boolean showWhatsNewOnOpen = false;
    /**
     * Null when no capture is in progress; scheduling a new capture replaces this reference, so
     * only one can be pending.
     */
    private static PendingPresetPreview pendingPresetPreview;

    @Override
    public void onInitializeClient() {
        config = FogConfigManager.loadOrCreate();
        // Falls back to "unknown" when the mod container cannot be found.
        currentModVersion = FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(ModContainer::getMetadata)
                .map(metadata -> metadata.getVersion().getFriendlyString())
                .orElse("unknown");
        // A null or blank stored version counts as unseen; for example, stored "1.2" against
        // running "1.3" sets the flag, while equal strings clear it.
        showWhatsNewOnOpen = config.lastSeenModVersion == null
                || config.lastSeenModVersion.isBlank()
                || !config.lastSeenModVersion.equals(currentModVersion);
        // lastSeenModVersion is not changed here, so the flag stays set across launches until
        // markWhatsNewSeen records the version.
        FogConfigManager.save(config);

        openScreenKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.atmospherics.open",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_B,
                KeyMapping.Category.MISC
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            EnvironmentAttributesController.tick(client);
            // Drains every queued press; presses made while some other screen is open are consumed
            // without opening anything.
            while (openScreenKey.consumeClick()) {
                if (client.screen == null) {
                    // When the flag is set, the what's-new screen is shown first, with the config
                    // screen passed to it.
                    client.setScreen(showWhatsNewOnOpen ? new WhatsNewScreen(new FogConfigScreen(null), true) : new FogConfigScreen(null));
                }
            }
            // Runs after key handling, so the screen cleared by the preview stages is not
            // immediately reopened by a press in the same tick.
            tickPendingPresetPreview(client);
            tickShaderDiagnostics(client);
        });

        // The overlay is drawn after the vanilla miscellaneous overlays; it returns early unless
        // debugBiomeOnly is set.
        HudElementRegistry.attachElementAfter(
                    VanillaHudElements.MISC_OVERLAYS,
                    Identifier.parse("atmospherics:debug_biome_overlay"),
                    (context, tickCounter) -> renderDebugBiomeOverlay(context)
        );
    }

    /**
     * Loads lazily if called before onInitializeClient; callers get the same mutable instance, and
     * their edits persist only once saveConfig runs.
     */
    public static FogConfig getConfig() {
        if (config == null) {
            config = FogConfigManager.loadOrCreate();
        }
        return config;
    }

    public static void saveConfig() {
        FogConfigManager.save(getConfig());
    }

    public static String getCurrentModVersion() {
        return currentModVersion;
    }

    public static boolean shouldShowWhatsNewOnOpen() {
        return showWhatsNewOnOpen;
    }

    /**
     * Persisting the running version makes the startup comparison yield false next launch;
     * clearing the flag also stops the screen for this session.
     */
    public static void markWhatsNewSeen() {
        FogConfig cfg = getConfig();
        cfg.lastSeenModVersion = currentModVersion;
        showWhatsNewOnOpen = false;
        saveConfig();
    }

    /**
     * Returns false and changes nothing when there is no world or player, an argument is null, or
     * no preview path can be derived; otherwise it only records the request and closes the screen,
     * and the capture happens on later ticks.
     */
    public static boolean scheduleLocalPresetPreviewCapture(Path presetPath, Screen returnScreen) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || presetPath == null || returnScreen == null || client.level == null || client.player == null) {
            return false;
        }

        Path previewPath = FogConfigManager.getLocalPresetPreviewPath(presetPath);
        if (previewPath == null) {
            return false;
        }

        // The current hideGui value is kept so it can be put back when the capture ends.
        pendingPresetPreview = new PendingPresetPreview(previewPath, returnScreen, client.options.hideGui);
        client.setScreen(null);
        return true;
    }

    /**
     * Capture request state; stage starts at 0 from the int default and is advanced by
     * tickPendingPresetPreview.
     */
    private static final class PendingPresetPreview {
        private final Path previewPath;
        private final Screen returnScreen;
        private final boolean previousHudHidden;
        /**
         * 0 hides the HUD, 1 waits a tick, 2 takes the screenshot; any other value only restores
         * state.
         */
        private int stage;

        private PendingPresetPreview(Path previewPath, Screen returnScreen, boolean previousHudHidden) {
            this.previewPath = previewPath;
            this.returnScreen = returnScreen;
            this.previousHudHidden = previousHudHidden;
        }
    }

    /**
     * Null or blank ids are ignored; a repeat call pushes the deadline to one second
     * (1_000_000_000 ns) from now.
     */
    public static void markInstantApply(String biomeId) {
        if (biomeId == null || biomeId.isBlank()) {
            return;
        }
        instantApplyUntilNanos.put(biomeId, System.nanoTime() + 1_000_000_000L);
    }

    /**
     * While any of the listed config screens is open this returns true for every id, blank ones
     * included; otherwise the id needs a live deadline. Example: marked at 5.0 s, a query at 5.4 s
     * gives true, and one at 6.2 s gives false and removes the entry.
     */
    public static boolean shouldInstantApplyFor(String biomeId) {
        if (isAtmosphericsConfigScreenOpen()) {
            return true;
        }
        if (biomeId == null || biomeId.isBlank()) {
            return false;
        }
        Long until = instantApplyUntilNanos.get(biomeId);
        if (until == null) {
            return false;
        }
        long now = System.nanoTime();
        if (now > until) {
            instantApplyUntilNanos.remove(biomeId);
            return false;
        }
        return true;
    }

    /**
     * Only these seven screen classes count; the what's-new screen does not, and a new config
     * screen must be added here to get instant apply.
     */
    private static boolean isAtmosphericsConfigScreenOpen() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.screen == null) {
            return false;
        }
        return client.screen instanceof FogConfigScreen
                || client.screen instanceof SkyConfigScreen
                || client.screen instanceof NightFogScreen
                || client.screen instanceof WeatherConfigScreen
                || client.screen instanceof StarsConfigScreen
                || client.screen instanceof PresetLibraryScreen
                || client.screen instanceof BiomeListScreen;
    }

    /**
     * Clearing the flag lets the diagnostics log again after the reload, as long as store-mode
     * clouds are on.
     */
    public static void reloadClientResources() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.reloadResourcePacks();
            shaderDiagLogged = false;
        }
    }

    /**
     * Takes effect on the next tick, and only while store-mode clouds are enabled.
     */
    public static void requestStoryCloudDiagnostics() {
        shaderDiagLogged = false;
    }

    /**
     * Logs once each time store-mode clouds turn on: off to on logs on that tick, later ticks stay
     * quiet, and turning it off and on again logs once more. A null config or null clouds section
     * counts as off.
     */
    private static void tickShaderDiagnostics(Minecraft client) {
        FogConfig cfg = getConfig();
        boolean storeMode = cfg != null
                && cfg.clouds != null
                && cfg.clouds.storeModeCloud;

        if (!storeMode) {
            previousStoreModeState = false;
            shaderDiagLogged = false;
            return;
        }

        // Rising edge from off to on: clear the flag so this period gets its own log.
        if (!previousStoreModeState) {
            previousStoreModeState = true;
            shaderDiagLogged = false;
        }

        // The flag is set after logging, so a later reset is needed before logging again.
        if (!shaderDiagLogged && client != null) {
            ShaderConflictDetector.logDiagnostics();
            shaderDiagLogged = true;
        }
    }

    public static ShaderConflictDetector.ShaderConflict getStoryCloudConflict() {
        return ShaderConflictDetector.getStoryCloudConflict();
    }

    public static void logShaderDiagnostic(Identifier id, String source) {
        LOGGER.info("Shader diagnostic: {} source={}", id, source);
    }

    /**
     * If the world or player is gone mid-capture, state is restored at once instead of waiting for
     * the next stage.
     */
    private static void tickPendingPresetPreview(Minecraft client) {
        if (pendingPresetPreview == null || client == null) {
            return;
        }
        if (client.level == null || client.player == null) {
            restorePresetPreviewState(client);
            return;
        }

        switch (pendingPresetPreview.stage) {
            case 0 -> {
                // Hides the HUD and clears any screen opened since scheduling, so neither appears
                // in the capture.
                client.options.hideGui = true;
                client.setScreen(null);
                pendingPresetPreview.stage = 1;
            }
            case 1 -> {
                // Leaves one tick between hiding the HUD and reading the render target.
                pendingPresetPreview.stage = 2;
            }
            case 2 -> {
                Path target = pendingPresetPreview.previewPath;
                try {
                    // getParent() is null for a bare file name, in which case there is no
                    // directory to create.
                    if (target.getParent() != null) {
                        Files.createDirectories(target.getParent());
                    }
                    // The stage stays 2 while the callback is outstanding; the callback ends the
                    // capture by calling restorePresetPreviewState.
                    Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
                        try {
                            writePreviewJpg(image, target);
                        } catch (Exception ignored) {
                            // Preview write failures are ignored.
                        } finally {
                            // The finally block closes the native image and restores state even
                            // when writing the JPEG fails.
                            image.close();
                            restorePresetPreviewState(Minecraft.getInstance());
                        }
                    });
                } catch (Exception ignored) {
                    // If creating the directory or taking the screenshot throws, restore right
                    // away so the HUD and return screen are not left changed.
                    restorePresetPreviewState(client);
                }
            }
            default -> restorePresetPreviewState(client);
        }
    }

    /**
     * Always clears the pending request; with a client, it also puts back the saved hideGui value
     * and reopens the return screen.
     */
    private static void restorePresetPreviewState(Minecraft client) {
        if (pendingPresetPreview == null || client == null) {
            pendingPresetPreview = null;
            return;
        }
        client.options.hideGui = pendingPresetPreview.previousHudHidden;
        client.setScreen(pendingPresetPreview.returnScreen);
        pendingPresetPreview = null;
    }

    /**
     * Copies pixel by pixel into an RGB buffer because JPEG has no alpha channel; each pixel is
     * split as ARGB and its alpha is dropped. Example: 0xFF336699 gives red 0x33, green 0x66, blue
     * 0x99 and is written as 0x336699.
     */
    private static void writePreviewJpg(NativeImage image, Path target) throws Exception {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getPixel(x, y);
                int red = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int blue = argb & 0xFF;
                buffered.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        ImageIO.write(buffered, "jpg", target.toFile());
    }

    private static void renderDebugBiomeOverlay(GuiGraphicsExtractor context) {
        Minecraft client = Minecraft.getInstance();
        FogConfig cfg = getConfig();
        if (client == null || client.level == null || client.player == null || cfg == null || !cfg.debugBiomeOnly) {
            return;
        }
        if (client.options.hideGui) {
            return;
        }

        // Uses the biome at the player's block, falling back to "minecraft:plains" when the holder
        // has no key.
        String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:plains");

        var label = Component.translatable("screen.ambientfog.debug.biome_overlay", biomeId);
        // With 2 px padding and, for example, a text width of 100 and a line height of 9, the
        // background spans (2,16) to (106,29).
        int textX = 4;
        int textY = 18;
        int pad = 2;
        int textW = client.font.width(label);
        context.fill(textX - pad, textY - pad, textX + textW + pad, textY + client.font.lineHeight + pad, 0xAA000000);
        context.text(client.font, label, textX, textY, 0xFFFFFFFF);
    }
}
