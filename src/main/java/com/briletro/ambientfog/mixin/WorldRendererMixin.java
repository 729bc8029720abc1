/*
 * Draws a translucent haze ring around the camera at the end of the game's sky pass, through a
 * Mixin injection into the LevelRenderer sky lambda. Each frame the injected method checks the
 * config and client state. It then builds target color, strength, heights and radius from the sky
 * settings, the per-biome haze settings, time of day, weather and whether the player faces the sun
 * at twilight. It eases toward those targets using static smoothing fields and emits two stacked
 * quad rings. resetHaze clears the smoothing flag whenever haze is off or the level changes, so
 * the next frame snaps to its targets instead of blending from stale values.
 */
package com.briletro.ambientfog.mixin;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.HazeSettings;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Horizon haze band drawn after the sky pass.
@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Level that the smoothed values belong to, compared by reference each frame to detect a level
     * switch.
     */
    private static ClientLevel ambientfog$hazeWorld;
    /**
     * When false, the next getSmoothedHaze call copies the targets straight into the smoothed
     * fields instead of easing.
     */
    private static boolean ambientfog$hasHazeSmooth;
    /**
     * Current eased values, kept in the same order as the array getSmoothedHaze returns: red,
     * green, blue, strength, bottom, middle, top, radius.
     */
    private static float ambientfog$hazeR;
    private static float ambientfog$hazeG;
    private static float ambientfog$hazeB;
    private static float ambientfog$hazeStrength;
    private static float ambientfog$hazeBottomY;
    private static float ambientfog$hazeMiddleY;
    private static float ambientfog$hazeTopY;
    private static float ambientfog$hazeRadius;
    /**
     * System.nanoTime of the previous smoothing step, used to derive the frame delta.
     */
    private static long ambientfog$hazeLastNanos;
    /**
     * Each ring band has 64 quads, so the two bands give 128 quads and 512 vertices per frame.
     */
    private static final int AMBIENTFOG_HAZE_SEGMENTS = 64;
    /**
     * Runs at the tail of the sky-pass lambda, so the haze is drawn over the sky already rendered;
     * the descriptor must match that lambda exactly or the injection finds no target.
     */
    @Inject(
            method = "lambda$addSkyPass$0(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lnet/minecraft/client/renderer/state/level/SkyRenderState;Lnet/minecraft/client/renderer/SkyRenderer;)V",
            at = @At("TAIL")
    )
    private static void ambientfog$renderHorizonHazeLayer(
            GpuBufferSlice skybox,
            SkyRenderState skyRenderState,
            SkyRenderer skyRenderer,
            CallbackInfo ci
    ) {
        FogConfig cfg = AmbientFogClient.getConfig();
        Minecraft client = Minecraft.getInstance();
        // Any missing piece resets smoothing, so haze fades in fresh once everything is available
        // again.
        if (cfg == null || cfg.sky == null || client == null || client.level == null || client.player == null) {
            ambientfog$resetHaze();
            return;
        }
        // Horizon haze is controlled by the sky strength setting; a non-positive value disables it.
        cfg.sky.sanitize();
        if (cfg.sky.fogBlendHorizon <= 0.0f) {
            ambientfog$resetHaze();
            return;
        }
        // Creates default haze settings on the shared config object itself, so later frames reuse
        // them.
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        // Global haze toggle; the per-biome settings drive the rest.
        cfg.haze.sanitize();
        if (!cfg.haze.enabled) {
            ambientfog$resetHaze();
            return;
        }
        // A new level drops the old smoothed state, then records the current level so the
        // following frames keep easing.
        if (ambientfog$hazeWorld != client.level) {
            ambientfog$resetHaze();
            ambientfog$hazeWorld = client.level;
        }
        // Rain/thunder suppresses haze so storms do not show the haze band.
        float rain = Mth.clamp(client.level.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(client.level.getThunderLevel(1.0f), 0.0f, 1.0f);
        float weatherIntensity = Math.max(rain, thunder);
        // Weather at 0.35 or above hides haze fully; below that the fade is smoothstepped, e.g.
        // rain 0.07 gives ratio 0.2, fade 0.8, smoothed 0.64 × 1.4 = 0.896.
        float weatherFade = 1.0f - Mth.clamp(weatherIntensity / 0.35f, 0.0f, 1.0f);
        weatherFade = weatherFade * weatherFade * (3.0f - 2.0f * weatherFade);
        // The remainder is negative when the clock is negative, so it is wrapped into 0..23999.
        long dayTime = client.level.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        float timeFade = ambientfog$getTimeFade(dayTime);
        BlockPos playerPos = BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ());
        // String key used only for the instant-apply check during smoothing; missing keys fall
        // back to plains.
        String biomeId = client.level.getBiome(playerPos).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("minecraft:plains");
        // May return the plains entry or a freshly inserted default, so these settings need not
        // match biomeId.
        BiomeFogSettings biome = ambientfog$getCurrentBiomeSettings(cfg, client.level, playerPos);
        if (biome == null || biome.haze == null) {
            ambientfog$resetHaze();
            return;
        }
        biome.sanitize();
        HazeSettings haze = biome.haze;
        if (!haze.enabled) {
            ambientfog$resetHaze();
            return;
        }
        // Sky strength of 4 maps to full haze before the other factors apply; e.g. 2 with haze
        // strength 1 in clear daytime gives 0.5.
        float targetStrength = cfg.sky.fogBlendHorizon / 4.0f;
        targetStrength *= haze.strength * timeFade * weatherFade;
        targetStrength = Mth.clamp(targetStrength, 0.0f, 1.0f);
        int hazeColor = haze.color;
        // Unpacks 0xRRGGBB into 0..1 components; any bits above the low 24 are ignored.
        float targetR = ((hazeColor >> 16) & 0xFF) / 255.0f;
        float targetG = ((hazeColor >> 8) & 0xFF) / 255.0f;
        float targetB = (hazeColor & 0xFF) / 255.0f;
        float hazeBrightness = haze.brightness;
        // Brightness lifts each channel a quarter of the way toward white per unit, e.g. 0.4 with
        // brightness 1 becomes 0.4 + 0.6 × 0.25 = 0.55.
        targetR = Mth.clamp(targetR + (1.0f - targetR) * hazeBrightness * 0.25f, 0.0f, 1.0f);
        targetG = Mth.clamp(targetG + (1.0f - targetG) * hazeBrightness * 0.25f, 0.0f, 1.0f);
        targetB = Mth.clamp(targetB + (1.0f - targetB) * hazeBrightness * 0.25f, 0.0f, 1.0f);
        // Sunset/sunrise tint only blends toward a warm color; it does not inflate the haze strength.
        float twilightLookTint = ambientfog$getTwilightLookTint(client, dayTime);
        if (twilightLookTint > 0.0f) {
            // Blends toward a fixed warm color with full red and green and blue 0.45098039; the
            // tint is at most 0.85, so the biome color never vanishes entirely.
            targetR = Mth.lerp(twilightLookTint, targetR, 1.0f);
            targetG = Mth.lerp(twilightLookTint, targetG, 1.0f);
            targetB = Mth.lerp(twilightLookTint, targetB, 0.45098039f);
        }
        // Bottom is configured as an absolute world height and converted to an offset from the
        // player, while middle and top are used as offsets directly.
        float targetBottomRelativeY = haze.bottomY - (float) client.player.getY();
        float targetMiddleRelativeY = haze.middleY;
        float targetTopRelativeY = haze.topY;
        float targetRadius = haze.radius;
        // The flag turns on the faster color easing only once the twilight tint is noticeable.
        float[] smooth = ambientfog$getSmoothedHaze(
                cfg, biomeId, targetR, targetG, targetB, targetStrength, targetBottomRelativeY, targetMiddleRelativeY, targetTopRelativeY, targetRadius, twilightLookTint > 0.01f);
        int hazeRed = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int hazeGreen = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int hazeBlue = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        // The lower edge is dimmer and capped at 180, e.g. strength 1 gives 135 low and 255
        // middle, strength 0.5 gives 67 and 127.
        int hazeLowAlpha = Mth.clamp((int) (135.0f * smooth[3]), 0, 180);
        int hazeAlpha = Mth.clamp((int) (255.0f * smooth[3]), 0, 255);
        int hazeClearAlpha = 0;
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // The first band ramps alpha up from bottom to middle, and the second fades from middle to
        // fully clear at top, so the band has soft edges on both sides.
        ambientfog$appendRingBand(buffer, smooth[4], hazeLowAlpha, smooth[5], hazeAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        ambientfog$appendRingBand(buffer, smooth[5], hazeAlpha, smooth[6], hazeClearAlpha, smooth[7], hazeRed, hazeGreen, hazeBlue);
        // Closing in finally releases the mesh even if the draw throws.
        MeshData mesh = null;
        try {
            mesh = buffer.build();
            if (mesh != null) {
                RenderTypes.debugQuads().draw(mesh);
            }
        } finally {
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    /**
     * Lookup order is the exact biome id, then the plains entry, then a new default entry inserted
     * into the config map under the biome id.
     */
    private static BiomeFogSettings ambientfog$getCurrentBiomeSettings(FogConfig cfg, ClientLevel world, BlockPos pos) {
        if (cfg == null || cfg.biomes == null || world == null || pos == null) {
            return null;
        }
        String biomeId = world.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (settings != null) {
            return settings;
        }
        settings = cfg.biomes.get("minecraft:plains");
        if (settings != null) {
            return settings;
        }
        return cfg.biomes.computeIfAbsent(biomeId, id -> new BiomeFogSettings());
    }

    // Eases haze color and shape toward their targets using the configured transition time constants.
    private static float[] ambientfog$getSmoothedHaze(
            FogConfig cfg,
            String biomeId,
            float targetR,
            float targetG,
            float targetB,
            float targetStrength,
            float targetBottomY,
            float targetMiddleY,
            float targetTopY,
            float targetRadius,
            boolean twilightColorActive
    ) {
        // The first call after a reset seeds every field from the targets, so there is no blend
        // from zero.
        long nowNanos = System.nanoTime();
        if (!ambientfog$hasHazeSmooth) {
            ambientfog$hazeR = targetR;
            ambientfog$hazeG = targetG;
            ambientfog$hazeB = targetB;
            ambientfog$hazeStrength = targetStrength;
            ambientfog$hazeBottomY = targetBottomY;
            ambientfog$hazeMiddleY = targetMiddleY;
            ambientfog$hazeTopY = targetTopY;
            ambientfog$hazeRadius = targetRadius;
            ambientfog$hazeLastNanos = nowNanos;
            ambientfog$hasHazeSmooth = true;
        } else {
            // An instant-apply request for this biome or for "sky" snaps every field; the
            // timestamp is still updated so the next frame's delta does not span the skipped time.
            if (AmbientFogClient.shouldInstantApplyFor(biomeId) || AmbientFogClient.shouldInstantApplyFor("sky")) {
                ambientfog$hazeR = targetR;
                ambientfog$hazeG = targetG;
                ambientfog$hazeB = targetB;
                ambientfog$hazeStrength = targetStrength;
                ambientfog$hazeBottomY = targetBottomY;
                ambientfog$hazeMiddleY = targetMiddleY;
                ambientfog$hazeTopY = targetTopY;
                ambientfog$hazeRadius = targetRadius;
                ambientfog$hazeLastNanos = nowNanos;
                return new float[]{
                        ambientfog$hazeR,
                        ambientfog$hazeG,
                        ambientfog$hazeB,
                        ambientfog$hazeStrength,
                        ambientfog$hazeBottomY,
                        ambientfog$hazeMiddleY,
                        ambientfog$hazeTopY,
                        ambientfog$hazeRadius
                };
            }
            // Delta is clamped to 0..0.5 seconds, so a stall or a backwards clock cannot overshoot
            // or reverse the easing.
            float deltaSeconds = (nowNanos - ambientfog$hazeLastNanos) / 1_000_000_000.0f;
            deltaSeconds = Math.max(0.0f, Math.min(0.5f, deltaSeconds));
            ambientfog$hazeLastNanos = nowNanos;
            // Time constants are clamped to 0.05..2 seconds and default to 2 without a config.
            float distanceTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f);
            float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
            // E.g. a 16 ms frame with tau 2 moves about 0.8% of the way, while tau 0.05 moves
            // about 27%.
            float colorAlpha = ambientfog$expAlpha(deltaSeconds, colorTau);
            if (twilightColorActive) {
                // At twilight the color eases with 28% of the normal constant, but never below
                // 0.12 s; e.g. colorTau 2 gives 0.56 s, and the larger alpha wins.
                float fastTwilightColorTau = Math.max(0.12f, colorTau * 0.28f);
                float fastAlpha = ambientfog$expAlpha(deltaSeconds, fastTwilightColorTau);
                colorAlpha = Math.max(colorAlpha, fastAlpha);
            }
            // Strength, heights and radius follow the distance constant, independently of the
            // color constant.
            float distanceAlpha = ambientfog$expAlpha(deltaSeconds, distanceTau);
            ambientfog$hazeR = Mth.lerp(colorAlpha, ambientfog$hazeR, targetR);
            ambientfog$hazeG = Mth.lerp(colorAlpha, ambientfog$hazeG, targetG);
            ambientfog$hazeB = Mth.lerp(colorAlpha, ambientfog$hazeB, targetB);
            ambientfog$hazeStrength = Mth.lerp(distanceAlpha, ambientfog$hazeStrength, targetStrength);
            ambientfog$hazeBottomY = Mth.lerp(distanceAlpha, ambientfog$hazeBottomY, targetBottomY);
            ambientfog$hazeMiddleY = Mth.lerp(distanceAlpha, ambientfog$hazeMiddleY, targetMiddleY);
            ambientfog$hazeTopY = Mth.lerp(distanceAlpha, ambientfog$hazeTopY, targetTopY);
            ambientfog$hazeRadius = Mth.lerp(distanceAlpha, ambientfog$hazeRadius, targetRadius);
        }
        return new float[]{
                ambientfog$hazeR,
                ambientfog$hazeG,
                ambientfog$hazeB,
                ambientfog$hazeStrength,
                ambientfog$hazeBottomY,
                ambientfog$hazeMiddleY,
                ambientfog$hazeTopY,
                ambientfog$hazeRadius
        };
    }

    /**
     * Ramps from 1 to 0 over 12000..13000 (12500 gives 0.5), stays 0 until 23500, then rises from
     * 0 to about 0.5 at 23999 and continues from 0.5 at tick 0 to about 1 at 499.
     */
    private static float ambientfog$getTimeFade(long dayTime) {
        // Fade out before night and fade back in around sunrise.
        if (dayTime >= 13000L && dayTime < 23500L) {
            return 0.0f;
        }
        if (dayTime >= 12000L && dayTime < 13000L) {
            return 1.0f - (dayTime - 12000L) / 1000.0f;
        }
        if (dayTime >= 23500L) {
            return (dayTime - 23500L) / 1000.0f;
        }
        if (dayTime < 500L) {
            return (dayTime + 500L) / 1000.0f;
        }
        return 1.0f;
    }

    /**
     * Returns 0..0.85: the twilight factor times how directly the player looks toward the sun
     * horizontally times how level the view is.
     */
    private static float ambientfog$getTwilightLookTint(Minecraft client, long dayTime) {
        if (client == null || client.level == null || client.player == null) {
            return 0.0f;
        }
        float twilightTime = ambientfog$getTwilightTimeFactor(dayTime);
        if (twilightTime <= 0.0f) {
            return 0.0f;
        }
        Vec3 look = client.player.getLookAngle();
        double lookLen = Math.sqrt(look.x * look.x + look.z * look.z);
        if (lookLen < 1.0e-4) {
            return 0.0f;
        }
        // Tick 0 gives angle −π/2 and a sun direction of +X, while tick 12000 gives π/2 and −X.
        float sunAngle = (dayTime / 24000.0f - 0.25f) * ((float) Math.PI * 2.0f);
        double sunX = -Math.sin(sunAngle);
        double sunZ = Math.cos(sunAngle);
        double sunLen = Math.sqrt(sunX * sunX + sunZ * sunZ);
        if (sunLen < 1.0e-4) {
            return 0.0f;
        }
        double dot = (look.x / lookLen) * (sunX / sunLen) + (look.z / lookLen) * (sunZ / sunLen);
        // A dot product of 0.35 or less gives 0 and 0.9 or more gives 1, with a smoothstep
        // between.
        float facing = Mth.clamp((float) ((dot - 0.35) / 0.55), 0.0f, 1.0f);
        facing = facing * facing * (3.0f - 2.0f * facing);
        // Pitch within 10° of level counts fully, and 55° or more counts not at all; e.g. 32.5°
        // gives 0.5 before the smoothstep, which keeps it at 0.5.
        float horizonByPitch = 1.0f - Mth.clamp((Math.abs(client.player.getXRot()) - 10.0f) / 45.0f, 0.0f, 1.0f);
        horizonByPitch = horizonByPitch * horizonByPitch * (3.0f - 2.0f * horizonByPitch);
        return twilightTime * facing * horizonByPitch * 0.85f;
    }

    /**
     * Triangle peaking at 1 at tick 12250 (11875 gives 0.5); a second ramp rises from tick 23250
     * toward 1 at 24000 and falls back to 0 by 750.
     */
    private static float ambientfog$getTwilightTimeFactor(long dayTime) {
        if (dayTime >= 11500L && dayTime < 13000L) {
            float t = (dayTime - 11500L) / 1500.0f;
            return 1.0f - Math.abs(t * 2.0f - 1.0f);
        }
        if (dayTime >= 23250L) {
            return (dayTime - 23250L) / 750.0f;
        }
        if (dayTime < 750L) {
            return 1.0f - dayTime / 750.0f;
        }
        return 0.0f;
    }

    /**
     * Fraction of the remaining gap closed in deltaSeconds by exponential decay; a non-positive
     * constant jumps straight to the target.
     */
    private static float ambientfog$expAlpha(float deltaSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-deltaSeconds / tauSeconds));
    }

    /**
     * Only the flag and the level are cleared; the stale values stay in place until the next
     * smoothing call overwrites them.
     */
    private static void ambientfog$resetHaze() {
        ambientfog$hasHazeSmooth = false;
        ambientfog$hazeWorld = null;
    }

    private static void ambientfog$appendRingBand(
            BufferBuilder buffer,
            float y0,
            int alpha0,
            float y1,
            int alpha1,
            float radius,
            int red,
            int green,
            int blue
    ) {
        // Build a smooth polygon ring so the haze reads like a horizon band, not a box.
        for (int i = 0; i < AMBIENTFOG_HAZE_SEGMENTS; i++) {
            // Angles step by 2π/64, and the last segment ends at 2π, so the ring closes on its
            // first vertex.
            float a0 = (float) (Math.PI * 2.0 * i / AMBIENTFOG_HAZE_SEGMENTS);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / AMBIENTFOG_HAZE_SEGMENTS);
            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;
            // Quad corners go bottom-left, bottom-right, top-right, top-left, with the y0 alpha at
            // the bottom edge and the y1 alpha at the top edge.
            buffer.addVertex(x0, y0, z0).setColor(red, green, blue, alpha0);
            buffer.addVertex(x1, y0, z1).setColor(red, green, blue, alpha0);
            buffer.addVertex(x1, y1, z1).setColor(red, green, blue, alpha1);
            buffer.addVertex(x0, y1, z0).setColor(red, green, blue, alpha1);
        }
    }
}
