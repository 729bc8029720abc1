/*
 * Replaces the colour, placement and packed shader data of the vanilla cloud pass. It hooks the
 * head of CloudRenderer.render and its two Std140Builder.putVec3 calls. At the head, the colour
 * argument becomes a biome-blended, fog-tinted RGB darkened by night and weather, with settings
 * packed into its alpha byte; in story mode the height, camera position and tick arguments are
 * also changed; and at full night the call can be cancelled. The putVec3 hooks rescale the cell
 * offset and cell size and pack more indices into the Y component. Eased values live in static
 * fields shared by every call and advanced against System.nanoTime.
 */
package com.briletro.ambientfog.mixin;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.CloudsSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.WeatherSettings;
import com.briletro.ambientfog.util.BiomeBlendUtil;

import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * All state below is static, so every render call shares one set of smoothed values rather than
 * keeping one per renderer instance.
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    /**
     * Opaque alpha that the fallback paths put back onto the vanilla RGB.
     */
    private static final int AMBIENTFOG_VANILLA_ALPHA = 0xFF000000;

    /**
     * Eased cloud colour (0..1 per channel) and the time of its last step; while the flag is
     * false, the next getSmoothedTarget snaps to its target instead of easing.
     */
    private static boolean ambientfog$hasSmooth;
    private static float ambientfog$r;
    private static float ambientfog$g;
    private static float ambientfog$b;
    private static long ambientfog$lastNanos;

    /**
     * Eased day/night fog tint used in story mode; the flag is cleared whenever the immediate tint
     * path runs, so returning to story mode snaps.
     */
    private static boolean ambientfog$hasFogTintSmooth;
    private static float ambientfog$fogTintR;
    private static float ambientfog$fogTintG;
    private static float ambientfog$fogTintB;
    private static long ambientfog$fogTintLastNanos;
    /**
     * Eased horizon haze value (0..1000) used when auto horizon blend is on; cleared whenever auto
     * blend is off.
     */
    private static boolean ambientfog$hasAutoHazeSmooth;
    private static float ambientfog$autoHazeBlend;
    private static long ambientfog$autoHazeLastNanos;
    /**
     * Partial tick copied from render's tickProgress argument; the story camera offset and story
     * time read whatever value was last stored here.
     */
    @Unique
    private static float ambientfog$storyTickProgress;
    /**
     * A negative cell size marks "no smoothed value yet", so the next getSmoothedStoryCellSize
     * snaps to its target.
     */
    @Unique
    private static float ambientfog$storySmoothCellX = -1.0f;
    @Unique
    private static float ambientfog$storySmoothCellZ = -1.0f;
    @Unique
    private static long ambientfog$storyCellLastNanos;

    /**
     * Ordinal 0 among int arguments is the colour. Any missing config, disabled clouds, missing
     * level or player, or empty biome sample gives back the vanilla RGB at full alpha. Otherwise
     * it blends the sampled biome colours, derives a fog tint, resolves and eases a target colour,
     * and packs it with metadata.
     */
    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int ambientfog$modifyCloudColor(int originalColor) {
        FogConfig cfg = AmbientFogClient.getConfig();
        // Each fallback clears both smoothing flags, so the first valid frame afterwards starts
        // from its target instead of easing away from a stale colour.
        if (cfg == null || cfg.clouds == null || cfg.biomes == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        CloudsSettings clouds = cfg.clouds;
        clouds.sanitize();
        if (!clouds.enabled) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        // The biome id is used only as a key for the instant-apply checks; a biome without a
        // registry key is treated as plains.
        String biomeId = mc.level.getBiome(BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ()))
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:plains");

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(
            cfg,
            mc.level,
            new Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
        );

        if (samples.isEmpty()) {
            ambientfog$hasSmooth = false;
            ambientfog$hasFogTintSmooth = false;
            return ambientfog$forceVanillaColor(originalColor);
        }

        int origRgb = originalColor & 0x00FFFFFF;
        int alpha = originalColor & 0xFF000000;
        float weatherDark = ambientfog$getWeatherDarken(mc.level);

        int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.cloudColor, 0x00FFFFFF);
        int blendedFogColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.fogColor, 0x0096C8FA);
        int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.nightFogColor, 0x003A4D66);
        // Story mode eases the fog tint with a longer time constant; otherwise the tint is
        // recomputed each frame.
        float[] smoothedFogTint = clouds.storeModeCloud
            ? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime())
            : ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime());

        float[] target = ambientfog$resolveTarget(clouds, blendedCloudColor, smoothedFogTint, mc.level.getOverworldClockTime(), origRgb, weatherDark);
        float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);

        // Channels are rounded and clamped to bytes, for example 0.5 becomes round(127.5) = 128.
        int r = Mth.clamp(Math.round(smooth[0] * 255.0f), 0, 255);
        int g = Mth.clamp(Math.round(smooth[1] * 255.0f), 0, 255);
        int b = Mth.clamp(Math.round(smooth[2] * 255.0f), 0, 255);
        int packed = alpha | (r << 16) | (g << 8) | b;
        // The alpha byte taken from the original colour is replaced here by the packed settings.
        return ambientfog$encodeShaderMetadata(packed, clouds);
    }

    /**
     * Only records the partial tick; it leaves the call's arguments alone.
     */
    @Inject(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"))
    private void ambientfog$captureStoryTickProgress(int color, CloudStatus cloudRenderMode, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        ambientfog$storyTickProgress = tickProgress;
    }

    /**
     * Ordinal 0 among float arguments is the cloud height; story mode raises the layer by
     * storeModeCloudLayerHeight.
     */
    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float ambientfog$modifyStoryCloudHeight(float original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        return clouds == null ? original : original + clouds.storeModeCloudLayerHeight;
    }

    /**
     * In story mode the camera X is shifted by game time × 0.03 × speed, minus the partial tick ×
     * 0.03. For example, game time 1000, partial tick 0.5 and speed 2 give 1000.5 × 0.06 = 60.03,
     * minus 0.015, so a shift of 60.015. Outside story mode the cell-size smoothing is reset, so
     * turning story mode back on snaps to the target size.
     */
    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true)
    private Vec3 ambientfog$modifyStoryCloudCameraPos(Vec3 original) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (original == null || clouds == null) {
            ambientfog$resetStoryCloudCellSmoothing();
            return original;
        }

        double time = ambientfog$getStoryCloudTime();
        double distance = time * 0.03D * clouds.storeModeCloudSpeed;
        double vanillaXCompensation = ambientfog$storyTickProgress * 0.03D;
        return new Vec3(original.x + (distance - vanillaXCompensation), original.y, original.z);
    }

    /**
     * Story mode passes zero ticks, so the only drift comes from the camera shift above.
     */
    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true)
    private long ambientfog$modifyStoryCloudTicks(long original) {
        return ambientfog$getActiveStoryCloudSettings() == null ? original : 0L;
    }

    /**
     * The second putVec3 call is treated as the cell size. In story mode its X and Z come from the
     * eased width and length. In either mode the Y value gets metadata added to its fraction.
     */
    @ModifyArgs(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 1))
    private void ambientfog$modifyStoryCloudCellSize(Args args) {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds == null) {
            return;
        }

        // The Y slot carries packed shader metadata in both modes; X/Z are only resized in story mode.
        if (clouds.storeModeCloud) {
            float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
            args.set(0, smoothedCell[0]);
            args.set(2, smoothedCell[1]);
        }

        args.set(1, ambientfog$encodeCloudCellY((float) args.get(1), clouds));
    }

    /**
     * The first putVec3 call is treated as the cell offset. Its X and Z are scaled by the eased
     * cell size over 12, so width 2 (cell 24) doubles the offset. Both putVec3 hooks advance the
     * same easing, so a second call in the same frame sees a dt near zero and barely moves it.
     */
    @ModifyArgs(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 0))
    private void ambientfog$modifyStoryCloudOffset(Args args) {
        CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
        if (clouds == null) {
            return;
        }

        float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
        float scaleX = smoothedCell[0] / 12.0F;
        float scaleZ = smoothedCell[1] / 12.0F;

        args.set(0, (float) args.get(0) * scaleX);
        args.set(2, (float) args.get(2) * scaleZ);
    }

    /**
     * Outside story mode the alpha byte is 0x80 | distance index (0..7) << 3 | haze index (0..7),
     * which keeps bit 6 clear. For example, distance scale 0.5 gives round(3.5) = 4 and haze 420
     * gives round(2.94) = 3, so alpha 0xA3. Story mode sets both top bits and puts an opacity
     * index from 0 to 62 in the low six, so opacity 0.5 gives 31 and alpha 0xDF. RGB passes
     * through unchanged.
     */
    private static int ambientfog$encodeShaderMetadata(int color, CloudsSettings clouds) {
        if (clouds == null) {
            return color;
        }

        clouds.sanitize();

        int alphaByte = (color >>> 24) & 0xFF;
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;

        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
        float resolvedHorizonFogBlend = ambientfog$getResolvedHorizonFogBlend(clouds);

        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round((resolvedHorizonFogBlend / 1000.0f) * 7.0f), 0, 7);
            alphaByte = 0x80 | (distanceIndex << 3) | hazeIndex;
            return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
        }

        // Story mode: the top two alpha bits mark the packed path, the low six bits carry opacity.
        int opacityIndex = Mth.clamp(Math.round(clouds.storeModeCloudOpacity * 62.0f), 0, 62);
        alphaByte = 0xC0 | opacityIndex;
        return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int ambientfog$forceVanillaColor(int color) {
        // Keep vanilla RGB, but force full alpha.
        return AMBIENTFOG_VANILLA_ALPHA | (color & 0x00FFFFFF);
    }

    /**
     * Multiplies the vanilla RGB by the biome cloud colour, mixes that in by tintStrength, then
     * moves toward the fog tint by fogColorMixStrength. It then darkens by night and weather and
     * clamps each channel to 0..1. For example, white × 0.5 at strength 1 gives 0.5; a fog mix of
     * 0.5 toward 0.8 gives 0.65; night darkening 0.4 at full night gives 0.39; weather 0.5 gives
     * 0.195.
     */
    private static float[] ambientfog$resolveTarget(CloudsSettings clouds, int cloudColor, float[] fogTint, long worldTime, int originalRgb, float weatherDark) {
        float strength = Mth.clamp(clouds.tintStrength, 0.0f, 1.0f);
        float fogMix = Mth.clamp(clouds.fogColorMixStrength, 0.0f, 1.0f);

        float or = ((originalRgb >> 16) & 0xFF) / 255.0f;
        float og = ((originalRgb >> 8) & 0xFF) / 255.0f;
        float ob = (originalRgb & 0xFF) / 255.0f;

        float tr = ((cloudColor >> 16) & 0xFF) / 255.0f;
        float tg = ((cloudColor >> 8) & 0xFF) / 255.0f;
        float tb = (cloudColor & 0xFF) / 255.0f;

        float fr = fogTint[0];
        float fg = fogTint[1];
        float fb = fogTint[2];

        float nightBlend = ambientfog$getNightBlend(worldTime);

        float tintedR = or * tr;
        float tintedG = og * tg;
        float tintedB = ob * tb;

        float r = Mth.lerp(strength, or, tintedR);
        float g = Mth.lerp(strength, og, tintedG);
        float b = Mth.lerp(strength, ob, tintedB);

        r = Mth.lerp(fogMix, r, fr);
        g = Mth.lerp(fogMix, g, fg);
        b = Mth.lerp(fogMix, b, fb);

        // Night darkening fades in with the night blend, so it is zero through the day and fully
        // applied only on the night plateau.
        float nightDark = Mth.clamp(clouds.nightDarkening, 0.0f, 1.0f) * nightBlend;
        float nightKeep = 1.0f - nightDark;
        r *= nightKeep;
        g *= nightKeep;
        b *= nightKeep;

        if (weatherDark > 0.0f) {
            float weatherKeep = 1.0f - weatherDark;
            r *= weatherKeep;
            g *= weatherKeep;
            b *= weatherKeep;
        }

        return new float[] {
            Mth.clamp(r, 0.0f, 1.0f),
            Mth.clamp(g, 0.0f, 1.0f),
            Mth.clamp(b, 0.0f, 1.0f)
        };
    }

    /**
     * Mixes the day and night fog colours by the night blend, then eases the stored tint toward
     * the result. The first call snaps, as does any call where the biome, "clouds" or "weather"
     * asks for an instant apply.
     */
    private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
        float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
        float fb = (fogColor & 0xFF) / 255.0f;

        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
        float nfb = (nightFogColor & 0xFF) / 255.0f;

        float nightBlend = ambientfog$getNightBlend(worldTime);
        float targetR = Mth.lerp(nightBlend, fr, nfr);
        float targetG = Mth.lerp(nightBlend, fg, nfg);
        float targetB = Mth.lerp(nightBlend, fb, nfb);

        long now = System.nanoTime();
        if (!ambientfog$hasFogTintSmooth) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            ambientfog$hasFogTintSmooth = true;
            return new float[] {targetR, targetG, targetB};
        }

        if (AmbientFogClient.shouldInstantApplyFor(biomeId)
            || AmbientFogClient.shouldInstantApplyFor("clouds")
            || AmbientFogClient.shouldInstantApplyFor("weather")) {
            ambientfog$fogTintR = targetR;
            ambientfog$fogTintG = targetG;
            ambientfog$fogTintB = targetB;
            ambientfog$fogTintLastNanos = now;
            return new float[] {ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
        }

        // dt is capped at 0.5 s, so after a stall the tint covers at most one half-second step
        // instead of jumping to the target.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$fogTintLastNanos) / 1_000_000_000.0f));
        ambientfog$fogTintLastNanos = now;

        float baseTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
        // Fog-derived cloud tint settles more slowly than the base colour transition.
        float fogTintTau = Mth.clamp(baseTau * 4.0f, 0.35f, 8.0f);
        float alpha = ambientfog$expAlpha(dt, fogTintTau);

        ambientfog$fogTintR = Mth.lerp(alpha, ambientfog$fogTintR, targetR);
        ambientfog$fogTintG = Mth.lerp(alpha, ambientfog$fogTintG, targetG);
        ambientfog$fogTintB = Mth.lerp(alpha, ambientfog$fogTintB, targetB);

        return new float[] {ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB};
    }

    /**
     * Same day/night mix as the smoothed path, with no state kept.
     */
    private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
        // Clearing the flag makes the smoothed path snap the next time story mode is used.
        ambientfog$hasFogTintSmooth = false;

        float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
        float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
        float fb = (fogColor & 0xFF) / 255.0f;

        float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
        float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
        float nfb = (nightFogColor & 0xFF) / 255.0f;

        float nightBlend = ambientfog$getNightBlend(worldTime);
        return new float[] {
            Mth.lerp(nightBlend, fr, nfr),
            Mth.lerp(nightBlend, fg, nfg),
            Mth.lerp(nightBlend, fb, nfb)
        };
    }

    /**
     * Returns rain × rain.clouds + thunder × thunder.clouds, clamped to 0..1; for example, full
     * rain with weight 0.3 plus half thunder with weight 0.4 gives 0.5. When no weather section is
     * configured, a fresh WeatherSettings is used.
     */
    private static float ambientfog$getWeatherDarken(ClientLevel world) {
        if (world == null) {
            return 0.0f;
        }

        FogConfig cfg = AmbientFogClient.getConfig();
        WeatherSettings settings = cfg == null || cfg.weather == null ? new WeatherSettings() : cfg.weather;
        settings.sanitize();

        float rain = Mth.clamp(world.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(world.getThunderLevel(1.0f), 0.0f, 1.0f);

        return Mth.clamp((rain * settings.rain.clouds) + (thunder * settings.thunder.clouds), 0.0f, 1.0f);
    }

    /**
     * Same easing scheme as the fog tint, but with transitionColorTau clamped to 0.05..2 s
     * directly, or 2 s without a config. The first call returns the given target array itself.
     */
    private static float[] ambientfog$getSmoothedTarget(FogConfig cfg, String biomeId, float[] target) {
        long now = System.nanoTime();
        if (!ambientfog$hasSmooth) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            ambientfog$hasSmooth = true;
            return target;
        }

        if (AmbientFogClient.shouldInstantApplyFor(biomeId)
            || AmbientFogClient.shouldInstantApplyFor("clouds")
            || AmbientFogClient.shouldInstantApplyFor("weather")) {
            ambientfog$r = target[0];
            ambientfog$g = target[1];
            ambientfog$b = target[2];
            ambientfog$lastNanos = now;
            return new float[] {ambientfog$r, ambientfog$g, ambientfog$b};
        }

        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$lastNanos) / 1_000_000_000.0f));
        ambientfog$lastNanos = now;

        float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
        float alpha = ambientfog$expAlpha(dt, colorTau);

        ambientfog$r = Mth.lerp(alpha, ambientfog$r, target[0]);
        ambientfog$g = Mth.lerp(alpha, ambientfog$g, target[1]);
        ambientfog$b = Mth.lerp(alpha, ambientfog$b, target[2]);

        return new float[] {ambientfog$r, ambientfog$g, ambientfog$b};
    }

    /**
     * Fraction of the remaining gap covered in dt for time constant tau, so easing is independent
     * of frame rate: two steps of dt/2 cover the same as one step of dt. When dt equals tau the
     * fraction is about 0.632; a non-positive tau snaps.
     */
    private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    /**
     * Takes the time of day modulo 24000, shifted into 0..23999 for negative values. It is 0 until
     * 12000, rises with a smoothstep to 1 by 14000, stays 1 through 22000, then falls back to 0 by
     * 24000. For example, 13000 gives 0.5.
     */
    private static float ambientfog$getNightBlend(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        if (dayTime < 12000L) {
            return 0.0f;
        }
        if (dayTime < 14000L) {
            return ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1.0f;
        }
        if (dayTime <= 24000L) {
            return 1.0f - ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
        }
        return 0.0f;
    }

    /**
     * The full-night window sits 100 ticks inside the plateau where the night blend is 1.
     */
    @Unique
    private static boolean ambientfog$isFullNight(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        return dayTime >= 14100L && dayTime <= 21900L;
    }

    /**
     * Equals 1 minus the night blend at every time of day.
     */
    @Unique
    private static float ambientfog$getNightCloudVisibility(long worldTime) {
        long dayTime = worldTime % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        if (dayTime < 12000L) {
            return 1.0f;
        }
        if (dayTime < 14000L) {
            return 1.0f - ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 0.0f;
        }
        if (dayTime <= 24000L) {
            return ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
        }
        return 1.0f;
    }

    /**
     * Scales night-cloud visibility to 0..15, for example 13000 gives round(7.5) = 8. It returns
     * 15 whenever night clouds are allowed or there is no level.
     */
    @Unique
    private static int ambientfog$getCloudVisibilityIndex(CloudsSettings clouds) {
        if (clouds == null || clouds.renderNightClouds) {
            return 15;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return 15;
        }

        return Mth.clamp(Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 15.0f), 0, 15);
    }

    /**
     * Hermite smoothstep 3t² − 2t³ on t clamped to 0..1; if the edges are equal or reversed, it
     * becomes a hard step at edge0.
     */
    private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0f : 1.0f;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Returns the settings only when clouds are enabled and story mode is on, otherwise null.
     */
    @Unique
    private static CloudsSettings ambientfog$getActiveStoryCloudSettings() {
        CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
        if (clouds != null && clouds.storeModeCloud) {
            return clouds;
        }
        return null;
    }

    /**
     * Sanitizes the config on each lookup, and returns null when the config is missing or clouds
     * are disabled.
     */
    @Unique
    private static CloudsSettings ambientfog$getEnabledCloudSettings() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.clouds == null) {
            return null;
        }

        CloudsSettings clouds = cfg.clouds;
        clouds.sanitize();
        if (!clouds.enabled) {
            return null;
        }

        return clouds;
    }

    /**
     * Continuous game time including the partial tick; this differs from the overworld clock time
     * that drives the colour and night logic.
     */
    @Unique
    private static double ambientfog$getStoryCloudTime() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return 0.0D;
        }

        return mc.level.getGameTime() + ambientfog$storyTickProgress;
    }

    @Unique
    private static void ambientfog$resetStoryCloudCellSmoothing() {
        ambientfog$storySmoothCellX = -1.0f;
        ambientfog$storySmoothCellZ = -1.0f;
        ambientfog$storyCellLastNanos = 0L;
    }

    /**
     * Target size is 12 × width by 12 × length, for example width 1.5 gives 18. It eases with a
     * fixed 0.18 s time constant and dt capped at 0.25 s, and snaps when the sentinel or a zero
     * timestamp is seen.
     */
    @Unique
    private static float[] ambientfog$getSmoothedStoryCellSize(CloudsSettings clouds) {
        float targetX = 12.0F * clouds.storeModeCloudWidth;
        float targetZ = 12.0F * clouds.storeModeCloudLength;

        long now = System.nanoTime();
        if (ambientfog$storySmoothCellX < 0.0f || ambientfog$storySmoothCellZ < 0.0f || ambientfog$storyCellLastNanos == 0L) {
            ambientfog$storySmoothCellX = targetX;
            ambientfog$storySmoothCellZ = targetZ;
            ambientfog$storyCellLastNanos = now;
            return new float[] {ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
        }

        float dt = Math.max(0.0f, Math.min(0.25f, (now - ambientfog$storyCellLastNanos) / 1_000_000_000.0f));
        ambientfog$storyCellLastNanos = now;
        float alpha = ambientfog$expAlpha(dt, 0.18f);
        ambientfog$storySmoothCellX = Mth.lerp(alpha, ambientfog$storySmoothCellX, targetX);
        ambientfog$storySmoothCellZ = Mth.lerp(alpha, ambientfog$storySmoothCellZ, targetZ);
        return new float[] {ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ};
    }

    /**
     * Adds an integer over 32768 to the Y value. Outside story mode, bits 0–3 hold visibility, bit
     * 4 vanilla shading and bits 5–10 the haze index (0..63). For example, 15 | 16 | 26 << 5 = 863
     * adds about 0.0263. In story mode, bits 0–2 hold distance, bits 3–6 haze, bits 7–10 height
     * and bits 11–14 visibility, so the added fraction stays below 1.
     */
    @Unique
    private static float ambientfog$encodeCloudCellY(float baseY, CloudsSettings clouds) {
        int visibilityIndex = ambientfog$getCloudVisibilityIndex(clouds);

        // Metadata is packed into the fractional part of the Y slot.
        if (!clouds.storeModeCloud) {
            int hazeIndex = Mth.clamp(Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f) * 63.0f), 0, 63);
            int packed = visibilityIndex | (clouds.vanillaShading ? 1 << 4 : 0) | (hazeIndex << 5);
            return baseY + (packed / 32768.0f);
        }

        int distanceIndex = Mth.clamp(Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
        int hazeIndex = Mth.clamp(Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f) * 15.0f), 0, 15);
        // Height is mapped in 0.5 steps from 0.5, so a height of 2.0 gives index 3.
        int heightIndex = Mth.clamp(Math.round((clouds.storeModeCloudHeight - 0.5f) / 0.5f), 0, 15);
        int packed = distanceIndex | (hazeIndex << 3) | (heightIndex << 7) | (visibilityIndex << 11);
        return baseY + (packed / 32768.0f);
    }

    /**
     * When auto blend is on, it takes the current biome's settings, or plains if that biome has
     * none. The target is 1000 − endDistance clamped to 0..1000, so an end distance of 300 gives
     * 700. That target is eased with transitionDistanceTau. Both metadata encoders call this, so
     * the easing can advance more than once per frame.
     */
    @Unique
    private static float ambientfog$getResolvedHorizonFogBlend(CloudsSettings clouds) {
        if (clouds == null || !clouds.autoHorizonFogBlend) {
            ambientfog$hasAutoHazeSmooth = false;
            return clouds == null ? 420.0f : clouds.horizonFogBlend;
        }

        FogConfig cfg = AmbientFogClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        if (cfg == null || cfg.biomes == null || mc == null || mc.level == null || mc.player == null) {
            return clouds.horizonFogBlend;
        }

        String biomeId = mc.level.getBiome(BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ()))
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:plains");
        BiomeFogSettings s = cfg.biomes.get(biomeId);
        if (s == null) {
            s = cfg.biomes.get("minecraft:plains");
        }
        if (s == null) {
            return clouds.horizonFogBlend;
        }

        s.sanitize();

        // Shorter end distance => thicker cloud haze, longer end distance => thinner haze.
        float target = Mth.clamp(1000.0f - s.endDistance, 0.0f, 1000.0f);

        long now = System.nanoTime();
        if (!ambientfog$hasAutoHazeSmooth) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            ambientfog$hasAutoHazeSmooth = true;
            return ambientfog$autoHazeBlend;
        }

        // Unlike the colour paths, a "weather" instant apply does not snap the haze.
        if (AmbientFogClient.shouldInstantApplyFor(biomeId) || AmbientFogClient.shouldInstantApplyFor("clouds")) {
            ambientfog$autoHazeBlend = target;
            ambientfog$autoHazeLastNanos = now;
            return ambientfog$autoHazeBlend;
        }

        float dt = Math.max(0.0f, Math.min(0.5f, (now - ambientfog$autoHazeLastNanos) / 1_000_000_000.0f));
        ambientfog$autoHazeLastNanos = now;
        float tau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f);
        float alpha = ambientfog$expAlpha(dt, tau);
        ambientfog$autoHazeBlend = Mth.lerp(alpha, ambientfog$autoHazeBlend, target);
        return ambientfog$autoHazeBlend;
    }

    /**
     * Skips the whole cloud pass during full night when clouds are enabled and night clouds are
     * turned off. The colour smoothing is cleared so clouds return at their target colour rather
     * than easing from the pre-night one.
     */
    @Inject(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), cancellable = true)
    private void ambientfog$cancelNightCloudRender(int color, CloudStatus cloudRenderMode, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.clouds == null) {
            return;
        }

        CloudsSettings clouds = cfg.clouds;
        clouds.sanitize();
        if (!clouds.enabled || clouds.renderNightClouds) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return;
        }

        if (ambientfog$isFullNight(mc.level.getOverworldClockTime())) {
            ambientfog$hasSmooth = false;
            ci.cancel();
        }
    }
}
