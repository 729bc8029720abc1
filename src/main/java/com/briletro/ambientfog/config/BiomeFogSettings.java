/*
 * Per-biome fog, sky, cloud and night-fog values with their defaults. copy returns an independent
 * instance, and sanitize clamps each field into its allowed range and enforces distance ordering.
 */
package com.briletro.ambientfog.config;

public final class BiomeFogSettings {
    public boolean enabled = true;
    public int fogColor = 0x96C8FA;
    public int skyColor = 0x96C8FA;
    public int cloudColor = 0xFFFFFF;
    public int nightFogColor = 0x3A4D66;
    public float intensity = 1.0f;
    public float fogDensity = 1.0f;
    public float startDistance = 2.0f;
    public float endDistance = 150.0f;
    public float nightStartDistance = 2.0f;
    public float nightEndDistance = 120.0f;
    public float nightFogDensity = 1.0f;
    public HazeSettings haze = new HazeSettings();

    /**
     * The copy gets its own HazeSettings: a copy of this one, or a default one when haze is null,
     * so the result never holds null haze.
     */
    public BiomeFogSettings copy() {
        BiomeFogSettings c = new BiomeFogSettings();
        c.enabled = enabled;
        c.fogColor = fogColor;
        c.skyColor = skyColor;
        c.cloudColor = cloudColor;
        c.nightFogColor = nightFogColor;
        c.intensity = intensity;
        c.fogDensity = fogDensity;
        c.startDistance = startDistance;
        c.endDistance = endDistance;
        c.nightStartDistance = nightStartDistance;
        c.nightEndDistance = nightEndDistance;
        c.nightFogDensity = nightFogDensity;
        c.haze = haze == null ? new HazeSettings() : haze.copy();
        return c;
    }

    /**
     * Clamps in place. Start distances are bounded first, then each end is raised to at least
     * start + 1; for example, start 50 and end 20 give end 51. The night end has no separate lower
     * bound of 1. Colors are masked to their low 24 bits, which drops any alpha byte, and a null
     * haze is replaced before it is sanitized.
     */
    public void sanitize() {
        if (intensity < 0.0f) intensity = 0.0f;
        if (intensity > 4.0f) intensity = 4.0f;
        if (fogDensity < 0.2f) fogDensity = 0.2f;
        if (fogDensity > 5.0f) fogDensity = 5.0f;
        if (startDistance < -100.0f) startDistance = -100.0f;
        if (endDistance < 1.0f) endDistance = 1.0f;
        if (endDistance < startDistance + 1.0f) endDistance = startDistance + 1.0f;

        if (nightStartDistance < -100.0f) nightStartDistance = -100.0f;
        if (nightEndDistance < nightStartDistance + 1.0f) nightEndDistance = nightStartDistance + 1.0f;
        if (nightFogDensity < 0.2f) nightFogDensity = 0.2f;
        if (nightFogDensity > 5.0f) nightFogDensity = 5.0f;

        fogColor &= 0xFFFFFF;
        skyColor &= 0xFFFFFF;
        cloudColor &= 0xFFFFFF;
        nightFogColor &= 0xFFFFFF;

        if (haze == null) {
            haze = new HazeSettings();
        }
        haze.sanitize();
    }
}
