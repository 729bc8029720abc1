/*
 * Computes replacement fog color, fog start and end distances and sky color for the client level
 * by blending per-biome config samples around the given position, mixing in night and weather
 * values, then easing the result over real time. Each public getter resolves a target, then moves
 * cached static state toward it by an exponential step sized by the nanoseconds since the previous
 * call; the first call after a reset snaps straight to the target. Fog and sky keep separate
 * caches that reset when the level object changes or no target can be resolved, and then the
 * caller's original value is returned. The smoothed night blend is one shared state advanced by
 * both the fog and the sky paths. Instant-apply flags from AmbientFogClient skip the easing for a
 * biome, for weather or for the sky.
 */
package com.briletro.ambientfog.util;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.SkySettings;
import com.briletro.ambientfog.config.WeatherSettings;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Centralized atmospheric smoothing for fog and sky visuals.
 *
 * This class handles sky visibility factors, weather overlays
 * and smooth transitions, returning final colors/distances.
 */
public final class AtmosphericEnvironmentVisuals {
    /**
     * Fog smoothing cache: the level it belongs to, whether it holds values, the current eased RGB
     * (0..1) and distances, and the nanoTime of the last step.
     */
    private static ClientLevel fogWorld;
    private static boolean hasFogSmooth;
    private static float fogR;
    private static float fogG;
    private static float fogB;
    private static float fogStart;
    private static float fogEnd;
    private static long fogLastNanos;

    /**
     * Sky smoothing cache, structured like the fog cache but holding colors only.
     */
    private static ClientLevel skyWorld;
    private static boolean hasSkySmooth;
    private static float skyR;
    private static float skyG;
    private static float skyB;
    private static long skyLastNanos;

    /**
     * Eased surface exposure used only by the sky path; resetSky clears its flag.
     */
    private static boolean hasSurfaceSmooth;
    private static float surfaceSmooth;
    private static long surfaceLastNanos;

    /**
     * Eased night blend shared by the fog and sky paths, tied to one level object.
     */
    private static ClientLevel nightBlendWorld;
    private static boolean hasNightBlendSmooth;
    private static float nightBlendSmooth;
    private static long nightBlendLastNanos;

    private AtmosphericEnvironmentVisuals() {
    }

    /**
     * Packs the smoothed fog color as 0xRRGGBB. Each fog getter runs its own full
     * resolve-and-smooth step, so calling all three in a frame advances the cache three times, the
     * later calls with a near-zero dt.
     */
    public static int getFogColor(ClientLevel world, Vec3 pos, int original) {
        float[] smooth = getSmoothedFog(world, pos);
        if (smooth == null) {
            return original;
        }
        return packRgb(smooth[0], smooth[1], smooth[2]);
    }

    /**
     * Index 3 of the smoothed fog array is the eased start distance; the original is kept when no
     * target resolves.
     */
    public static float getFogStart(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[3];
    }

    /**
     * Index 4 is the eased end distance, never less than start + 1 in the target.
     */
    public static float getFogEnd(ClientLevel world, Vec3 pos, float original) {
        float[] smooth = getSmoothedFog(world, pos);
        return smooth == null ? original : smooth[4];
    }

    /**
     * The original sky color feeds the target calculation as well as serving as the fallback.
     */
    public static int getSkyColor(ClientLevel world, Vec3 pos, int original) {
        float[] smooth = getSmoothedSky(world, pos, original);
        if (smooth == null) {
            return original;
        }
        return packRgb(smooth[0], smooth[1], smooth[2]);
    }

    /**
     * Applies fog-derived color to sunrise/sunset blends only in no-twilight biomes (deep dark, lush caves).
     */
    public static int getSunriseSunsetColor(ClientLevel world, Vec3 pos, int original) {
        // Other biomes pass the vanilla value through untouched; in the two listed biomes it
        // becomes the smoothed fog color, which also advances fog smoothing.
        String biomeId = getBiomeId(world, pos);
        if (!isNoTwilightFogBiome(biomeId)) {
            return original;
        }
        return getFogColor(world, pos, original);
    }

    /**
     * Returns {r, g, b, start, end} with colors in 0..1, or null after clearing the cache.
     */
    private static float[] getSmoothedFog(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            resetFog();
            return null;
        }

        // Compared by identity, so entering another level drops the cache and the first frame
        // there snaps instead of easing from the old level's colors.
        if (fogWorld != world) {
            resetFog();
            fogWorld = world;
        }

        String biomeId = getBiomeId(world, pos);
        if (biomeId == null) {
            resetFog();
            return null;
        }

        // Null when the config is missing or disabled or no biome samples exist; resetting means
        // re-enabling later snaps rather than easing from stale values.
        float[] target = resolveFogTarget(world, pos);
        if (target == null) {
            resetFog();
            return null;
        }

        long now = System.nanoTime();
        if (!hasFogSmooth) {
            fogR = target[0];
            fogG = target[1];
            fogB = target[2];
            fogStart = target[3];
            fogEnd = target[4];
            fogLastNanos = now;
            hasFogSmooth = true;
            return new float[] { fogR, fogG, fogB, fogStart, fogEnd };
        }

        // Instant apply still refreshes the timestamp, so the next eased step does not count the
        // time spent snapping.
        if (AmbientFogClient.shouldInstantApplyFor(biomeId)
                || AmbientFogClient.shouldInstantApplyFor("weather")) {
            fogR = target[0];
            fogG = target[1];
            fogB = target[2];
            fogStart = target[3];
            fogEnd = target[4];
            fogLastNanos = now;
            return new float[] { fogR, fogG, fogB, fogStart, fogEnd };
        }

        // Elapsed seconds are capped at 0.5, so after a stall the value moves at most
        // expAlpha(0.5, tau) of the way in one step.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - fogLastNanos) / 1_000_000_000.0f));
        fogLastNanos = now;

        FogConfig cfg = AmbientFogClient.getConfig();
        // Tau is clamped to 0.05..2 seconds; with tau 0.05 and dt 0.5 the step is almost a full
        // snap.
        float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.00f);
        float distTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.00f);

        // Colors and distances ease separately; with dt 0.016 and tau 2, alpha is about 0.008, so
        // each frame closes under 1% of the gap.
        float colorAlpha = expAlpha(dt, colorTau);
        float distAlpha = expAlpha(dt, distTau);
        fogR = Mth.lerp(colorAlpha, fogR, target[0]);
        fogG = Mth.lerp(colorAlpha, fogG, target[1]);
        fogB = Mth.lerp(colorAlpha, fogB, target[2]);
        fogStart = Mth.lerp(distAlpha, fogStart, target[3]);
        fogEnd = Mth.lerp(distAlpha, fogEnd, target[4]);
        return new float[] { fogR, fogG, fogB, fogStart, fogEnd };
    }

    /**
     * Builds the unsmoothed target: a biome-weighted day fog, blended toward night fog, then
     * weather distances and weather darkening.
     */
    private static float[] resolveFogTarget(ClientLevel world, Vec3 pos) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (world == null || pos == null || cfg == null || cfg.biomes == null || !cfg.masterEnabled) {
            return null;
        }

        String biomeId = getBiomeId(world, pos);
        boolean noTwilightFog = isNoTwilightFogBiome(biomeId);
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        // Each field is blended across the weighted samples, with a fallback value passed for each
        // field.
        int fogColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.fogColor, 0x96C8FA);
        float intensity = BiomeBlendUtil.blendFloat(samples, sample -> sample.intensity, 1.0f);
        float startDistance = BiomeBlendUtil.blendFloat(samples, sample -> sample.startDistance, 2.0f);
        float endDistance = BiomeBlendUtil.blendFloat(samples, sample -> sample.endDistance, 150.0f);
        float fogDensity = BiomeBlendUtil.blendFloat(samples, sample -> sample.fogDensity, 1.0f);
        // The day target is kept apart from target because the thunder-only weather case starts
        // from the day distances.
        float[] dayTarget = fromFogValues(fogColor, intensity, startDistance, endDistance, fogDensity);

        float[] target = dayTarget.clone();
        // The deep dark and lush caves use a hard night switch; every other biome uses the eased
        // shared night blend.
        float nightBlend = noTwilightFog ? getNightBlendNoTwilight(world) : getSmoothedNightBlend(world);

        int nightFogColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.nightFogColor, 0x3A4D66);
        // Night density divides the night distances the same way fogDensity does for day: density
        // 0.5 turns a start of 2 into 4.
        float nightDensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, sample -> sample.nightFogDensity,
                1.0f), 0.2f, 5.0f);
        float nightStart = BiomeBlendUtil.blendFloat(samples, sample -> sample.nightStartDistance, 2.0f)
                / nightDensity;
        // The night end is forced at least one unit past the night start.
        float nightEnd = Math.max(nightStart + 1.0f,
                BiomeBlendUtil.blendFloat(samples, sample -> sample.nightEndDistance, 120.0f) / nightDensity);

        // nightBlend 0 keeps the day value, 1 gives the full night value, and fractions mix
        // linearly.
        target[0] = Mth.lerp(nightBlend, target[0], ((nightFogColor >> 16) & 0xFF) / 255.0f);
        target[1] = Mth.lerp(nightBlend, target[1], ((nightFogColor >> 8) & 0xFF) / 255.0f);
        target[2] = Mth.lerp(nightBlend, target[2], (nightFogColor & 0xFF) / 255.0f);
        target[3] = Mth.lerp(nightBlend, target[3], nightStart);
        target[4] = Mth.lerp(nightBlend, target[4], nightEnd);

        // Weather affects fog distance before generic darkening is applied.
        final float rain = Mth.clamp(world.getRainLevel(1.0f), 0.0f, 1.0f);
        final float thunder = Mth.clamp(world.getThunderLevel(1.0f), 0.0f, 1.0f);
        final WeatherSettings weatherSettings = getWeatherSettings();
        // While rain or thunder is above zero the weather distances replace the night-blended ones
        // outright. Example: rain 0 and thunder 0.5 start from the day start and move halfway to
        // the thunder fogStart.
        boolean weatherActive = rain > 0.0f || thunder > 0.0f;
        if (weatherActive) {
            float weatherStart = rain > 0.0f
                    ? weatherSettings.rain.fogStart
                    : dayTarget[3];
            float weatherEnd = rain > 0.0f
                    ? weatherSettings.rain.fogEnd
                    : dayTarget[4];
            if (thunder > 0.0f) {
                weatherStart = Mth.lerp(thunder, weatherStart, weatherSettings.thunder.fogStart);
                weatherEnd = Mth.lerp(thunder, weatherEnd, weatherSettings.thunder.fogEnd);
            }

            target[3] = weatherStart;
            target[4] = Math.max(weatherStart + 1.0f, weatherEnd);
        }

        // Darkening scales color only; a darken of 0.3 keeps 70% of each channel.
        float weatherDark = getFogWeatherDarken(world);
        if (weatherDark > 0.0f) {
            float keep = 1.0f - weatherDark;
            target[0] *= keep;
            target[1] *= keep;
            target[2] *= keep;
        }

        // Final guard so the end always exceeds the start by at least one unit, whichever branch
        // set them.
        if (target[4] < target[3] + 1.0f) {
            target[4] = target[3] + 1.0f;
        }
        return target;
    }

    /**
     * Same cache pattern as the fog path, but only the color tau is used and the instant-apply key
     * is "sky".
     */
    private static float[] getSmoothedSky(ClientLevel world, Vec3 pos, int original) {
        if (world == null || pos == null) {
            resetSky();
            return null;
        }

        if (skyWorld != world) {
            resetSky();
            skyWorld = world;
        }

        String biomeId = getBiomeId(world, pos);
        if (biomeId == null) {
            resetSky();
            return null;
        }

        float[] target = resolveSkyTarget(world, pos, original);
        if (target == null) {
            resetSky();
            return null;
        }

        long now = System.nanoTime();
        if (!hasSkySmooth) {
            skyR = target[0];
            skyG = target[1];
            skyB = target[2];
            skyLastNanos = now;
            hasSkySmooth = true;
            return new float[] { skyR, skyG, skyB };
        }

        // The current biome or the "sky" flag makes the target apply at once while still
        // refreshing the timestamp.
        if (AmbientFogClient.shouldInstantApplyFor(biomeId)
                || AmbientFogClient.shouldInstantApplyFor("sky")) {
            skyR = target[0];
            skyG = target[1];
            skyB = target[2];
            skyLastNanos = now;
            return new float[] { skyR, skyG, skyB };
        }

        // Same 0.5 s cap on elapsed time as the fog path.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - skyLastNanos) / 1_000_000_000.0f));
        skyLastNanos = now;
        FogConfig cfg = AmbientFogClient.getConfig();
        float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.00f);
        final float alpha = expAlpha(dt, colorTau);
        skyR = Mth.lerp(alpha, skyR, target[0]);
        skyG = Mth.lerp(alpha, skyG, target[1]);
        skyB = Mth.lerp(alpha, skyB, target[2]);
        return new float[] { skyR, skyG, skyB };
    }

    /**
     * Starts from the original sky color and layers, in order, a biome sky tint, fog-colored haze,
     * a small brightness lift, a pull toward the fog's grey, then night and weather darkening.
     */
    private static float[] resolveSkyTarget(ClientLevel world, Vec3 pos, int original) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.sky == null) {
            return null;
        }
        final SkySettings sky = cfg.sky;
        // Sky settings are sanitized before any of their fields are read.
        sky.sanitize();
        if (!sky.enabled) {
            return null;
        }

        // Unpacks the incoming 0xRRGGBB into 0..1 channels.
        float originalR = ((original >> 16) & 0xFF) / 255.0f;
        float originalG = ((original >> 8) & 0xFF) / 255.0f;
        float originalB = (original & 0xFF) / 255.0f;

        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, pos);
        if (samples.isEmpty()) {
            return null;
        }

        int skyColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.skyColor, 0x96C8FA);
        int fogColor = BiomeBlendUtil.blendRgb(samples, sample -> sample.fogColor, 0x96C8FA);
        float targetR = ((skyColor >> 16) & 0xFF) / 255.0f;
        float targetG = ((skyColor >> 8) & 0xFF) / 255.0f;
        float targetB = (skyColor & 0xFF) / 255.0f;
        // Intensity scales the fog color used for haze, clamped to 0..4, and each channel is then
        // clamped to 1.
        final float fogIntensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, sample -> sample.intensity,
                1.0f), 0.0f, 4.0f);
        final float fogR = Mth.clamp((((fogColor >> 16) & 0xFF) / 255.0f) * fogIntensity, 0.0f, 1.0f);
        final float fogG = Mth.clamp((((fogColor >> 8) & 0xFF) / 255.0f) * fogIntensity, 0.0f, 1.0f);
        final float fogB = Mth.clamp(((fogColor & 0xFF) / 255.0f) * fogIntensity, 0.0f, 1.0f);
        // Surface exposure scales the tint, haze, lift and desaturation layers; at factor 0, fully
        // enclosed, the original color only goes through night and weather darkening.
        final float surfaceFactor = getSmoothedSurfaceFactor(world, BlockPos.containing(pos));

        // Tint weight is tintStrength times exposure, clamped to 0..1.
        float r = Mth.lerp(Mth.clamp(sky.tintStrength * surfaceFactor, 0.0f, 1.0f), originalR, targetR);
        float g = Mth.lerp(Mth.clamp(sky.tintStrength * surfaceFactor, 0.0f, 1.0f), originalG, targetG);
        float b = Mth.lerp(Mth.clamp(sky.tintStrength * surfaceFactor, 0.0f, 1.0f), originalB, targetB);

        // Layer fog-matched haze directly onto the sky.
        final float skyFogBlend = Mth.clamp(sky.fogBlendStrength / 1000.0f, 0.0f, 1.0f);
        final float horizonScale = Mth.clamp(sky.fogBlendHorizon, 0.0f, 4.0f);
        // Haze scales with fog blend strength and surface exposure, then with the horizon scale.
        float hazeStrength = Mth.lerp(skyFogBlend, 0.0f, 0.68f) * surfaceFactor;
        // Example: skyFogBlend 0.5 gives 0.34 before exposure; with exposure 1 and horizon 2 it
        // becomes 0.68, and the clamp caps it at 1.
        hazeStrength = Mth.clamp(hazeStrength * horizonScale, 0.0f, 1.0f);
        r = Mth.lerp(hazeStrength, r, fogR);
        g = Mth.lerp(hazeStrength, g, fogG);
        b = Mth.lerp(hazeStrength, b, fogB);

        // Lift the sky slightly toward a brighter version of the target sky color.
        float brightnessLift = (0.080f * surfaceFactor) * (1.0f - skyFogBlend * 0.50f);
        r = Mth.lerp(brightnessLift, r, Math.min(1.0f, targetR + 0.10f));
        g = Mth.lerp(brightnessLift, g, Math.min(1.0f, targetG + 0.08f));
        b = Mth.lerp(brightnessLift, b, Math.min(1.0f, targetB + 0.12f));

        // Luma uses the Rec. 601 weights; the desaturation target is 80% fog luma and 20% fog
        // color.
        final float fogLuma = fogR * 0.299f + fogG * 0.587f + fogB * 0.114f;
        final float desaturate = (0.025f + skyFogBlend * 0.05f) * surfaceFactor;
        r = Mth.lerp(desaturate, r, Mth.lerp(0.20f, fogLuma, fogR));
        g = Mth.lerp(desaturate, g, Mth.lerp(0.20f, fogLuma, fogG));
        b = Mth.lerp(desaturate, b, Mth.lerp(0.20f, fogLuma, fogB));

        float nightStrength = Mth.clamp(sky.nightDarkening, 0.0f, 1.0f);
        // Sharing this smoothed state with the fog path means every call here also advances the
        // fog's night easing.
        float nightBlend = getSmoothedNightBlend(world);
        float weatherDark = getSkyWeatherDarken(world);

        // Without night sky rendering the tint fades out fully at night; otherwise it is dimmed by nightDarkening.
        if (!sky.renderNightSky) {
            // Weather darkening still applies on top of the full night fade.
            float keepDay = 1.0f - nightBlend;
            float weatherKeep = 1.0f - weatherDark;
            return new float[] {
                    Mth.clamp(r * keepDay * weatherKeep, 0.0f, 1.0f),
                    Mth.clamp(g * keepDay * weatherKeep, 0.0f, 1.0f),
                    Mth.clamp(b * keepDay * weatherKeep, 0.0f, 1.0f)
            };
        }

        // Example: nightDarkening 0.6 at full night keeps 40% of each channel.
        float night = nightBlend * nightStrength;
        float keep = 1.0f - night;
        r *= keep;
        g *= keep;
        b *= keep;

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
     * Converts one fog color and its distances into a {r, g, b, start, end} target. Example:
     * density 2 with start 2 and end 150 gives start 1 and end 75; density is clamped to 0.2..5,
     * so distances scale by at most 5×.
     */
    private static float[] fromFogValues(int fogColor, float intensity, float startDistance, float endDistance, float fogDensity) {
        final float i = Mth.clamp(intensity, 0.0f, 4.0f);
        float r = Mth.clamp((((fogColor >> 16) & 0xFF) / 255.0f) * i, 0.0f, 1.0f);
        float g = Mth.clamp((((fogColor >> 8) & 0xFF) / 255.0f) * i, 0.0f, 1.0f);
        float b = Mth.clamp(((fogColor & 0xFF) / 255.0f) * i, 0.0f, 1.0f);

        float density = Mth.clamp(fogDensity, 0.2f, 5.0f);
        float start = startDistance / density;
        float end = Math.max(start + 1.0f, endDistance / density);
        return new float[] { r, g, b, start, end };
    }

    /**
     * Returns the biome key as text, or "minecraft:plains" when the biome holder has no key; null
     * only for a null level or position.
     */
    private static String getBiomeId(ClientLevel world, Vec3 pos) {
        if (world == null || pos == null) {
            return null;
        }
        BlockPos p = BlockPos.containing(pos);
        return world.getBiome(p).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    private static float getNightBlend(ClientLevel world) {
        // Adds 24000 back for a negative remainder, so dayTime always falls in 0..23999.
        long dayTime = world.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }

        // 0 through the first half of the cycle, a smoothstep up to 1 by 14000, 1 until 22000,
        // then a smoothstep back down. Example: 13000 gives t = 0.5 and a blend of 0.5.
        if (dayTime < 12000L) {
            return 0.0f;
        }
        if (dayTime < 14000L) {
            return smoothstep(12000.0f, 14000.0f, dayTime);
        }
        if (dayTime <= 22000L) {
            return 1.0f;
        }
        if (dayTime <= 24000L) {
            return 1.0f - smoothstep(22000.0f, 24000.0f, dayTime);
        }
        return 0.0f;
    }

    /**
     * A step version of getNightBlend: exactly 1 from 12000 to 22000 and 0 otherwise, with no
     * easing.
     */
    private static float getNightBlendNoTwilight(ClientLevel world) {
        long dayTime = world.getOverworldClockTime() % 24000L;
        if (dayTime < 0L) {
            dayTime += 24000L;
        }
        return (dayTime >= 12000L && dayTime <= 22000L) ? 1.0f : 0.0f;
    }

    /**
     * Eases the night blend with a fixed 0.85 s time constant, so dusk transitions lag a little
     * behind the clock.
     */
    private static float getSmoothedNightBlend(ClientLevel world) {
        if (nightBlendWorld != world) {
            hasNightBlendSmooth = false;
            nightBlendWorld = world;
        }

        float target = getNightBlend(world);
        long now = System.nanoTime();
        if (!hasNightBlendSmooth) {
            nightBlendSmooth = target;
            nightBlendLastNanos = now;
            hasNightBlendSmooth = true;
            return target;
        }

        float dt = Math.max(0.0f, Math.min(0.5f, (now - nightBlendLastNanos) / 1_000_000_000.0f));
        nightBlendLastNanos = now;
        float alpha = expAlpha(dt, 0.85f);
        nightBlendSmooth = Mth.lerp(alpha, nightBlendSmooth, target);
        return nightBlendSmooth;
    }

    /**
     * Weighted sum of rain and thunder levels using the fog factors, clamped to 0..1. Example:
     * rain 1 × 0.3 plus thunder 0.5 × 0.4 gives 0.5.
     */
    private static float getFogWeatherDarken(ClientLevel world) {
        if (world == null) {
            return 0.0f;
        }
        WeatherSettings settings = getWeatherSettings();
        float rain = Mth.clamp(world.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(world.getThunderLevel(1.0f), 0.0f, 1.0f);
        return Mth.clamp(rain * settings.rain.fog + thunder * settings.thunder.fog, 0.0f, 1.0f);
    }

    /**
     * Same as getFogWeatherDarken but with the sky factors.
     */
    private static float getSkyWeatherDarken(ClientLevel world) {
        if (world == null) {
            return 0.0f;
        }
        WeatherSettings settings = getWeatherSettings();
        float rain = Mth.clamp(world.getRainLevel(1.0f), 0.0f, 1.0f);
        float thunder = Mth.clamp(world.getThunderLevel(1.0f), 0.0f, 1.0f);
        return Mth.clamp(rain * settings.rain.sky + thunder * settings.thunder.sky, 0.0f, 1.0f);
    }

    /**
     * Returns fresh default settings when none are configured, so callers never see a null.
     */
    private static WeatherSettings getWeatherSettings() {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.weather == null) {
            return new WeatherSettings();
        }
        cfg.weather.sanitize();
        return cfg.weather;
    }

    /**
     * Full exposure when the sky is visible; otherwise sky light 2..12 maps through smoothstep, so
     * light 7 gives 0.5, 2 or less gives 0, and 12 or more gives 1.
     */
    private static float getSurfaceFactor(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return 0.0f;
        }
        if (world.canSeeSky(pos)) {
            return 1.0f;
        }

        int skyLight = world.getBrightness(LightLayer.SKY, pos);
        return smoothstep(2.0f, 12.0f, skyLight);
    }

    /**
     * Eased with a 0.45 s time constant, quicker than the night blend, so walking into cover fades
     * the tint within about a second.
     */
    private static float getSmoothedSurfaceFactor(ClientLevel world, BlockPos pos) {
        float target = getSurfaceFactor(world, pos);
        long now = System.nanoTime();
        if (!hasSurfaceSmooth) {
            surfaceSmooth = target;
            surfaceLastNanos = now;
            hasSurfaceSmooth = true;
            return target;
        }

        float dt = Math.max(0.0f, Math.min(0.5f, (now - surfaceLastNanos) / 1_000_000_000.0f));
        surfaceLastNanos = now;
        float alpha = expAlpha(dt, 0.45f);
        surfaceSmooth = Mth.lerp(alpha, surfaceSmooth, target);
        return surfaceSmooth;
    }

    /**
     * Hermite curve 3t² − 2t³ on the clamped fraction; when the edges are equal or reversed it
     * becomes a hard step at edge0.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0f : 1.0f;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Fraction of the remaining gap to close after dt seconds: dt 0.5 with tau 2 gives 1 − e^−0.25
     * ≈ 0.221. A tau of zero or less snaps fully.
     */
    private static float expAlpha(float dtSeconds, float tauSeconds) {
        if (tauSeconds <= 0.0f) {
            return 1.0f;
        }
        return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
    }

    private static boolean isNoTwilightFogBiome(String biomeId) {
        if (biomeId == null) {
            return false;
        }
        return biomeId.equals("minecraft:deep_dark")
                || biomeId.equals("minecraft:lush_caves");
    }

    /**
     * Rounds each 0..1 channel to 0..255 and packs it: (1, 0.5, 0) gives 255, 128, 0, which is
     * 0xFF8000.
     */
    private static int packRgb(float r, float g, float b) {
        int ir = Mth.clamp(Math.round(r * 255.0f), 0, 255);
        int ig = Mth.clamp(Math.round(g * 255.0f), 0, 255);
        int ib = Mth.clamp(Math.round(b * 255.0f), 0, 255);
        return (ir << 16) | (ig << 8) | ib;
    }

    /**
     * Only the flag and the level are cleared; old values stay but are overwritten by the next
     * snap.
     */
    private static void resetFog() {
        hasFogSmooth = false;
        fogWorld = null;
    }

    /**
     * Also clears surface smoothing, so exposure re-snaps along with the sky color.
     */
    private static void resetSky() {
        hasSkySmooth = false;
        hasSurfaceSmooth = false;
        skyWorld = null;
    }
}
