/*
 * Darkening amounts for fog, sky and clouds, clamped to 0..1, plus fog start and end factors
 * clamped to 0..1000, with no ordering between the two.
 */
package com.briletro.ambientfog.config;

public final class WeatherDarkeningProfile {
    public float fog = 0.15f;
    public float sky = 0.15f;
    public float clouds = 0.18f;
    public float fogStart = 1.0f;
    public float fogEnd = 1.0f;

    public void sanitize() {
        fog = clamp01(fog);
        sky = clamp01(sky);
        clouds = clamp01(clouds);
        fogStart = clampDistance(fogStart);
        fogEnd = clampDistance(fogEnd);
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }

    /**
     * Negative values become 0, and values above 1000 are capped at 1000.
     */
    private static float clampDistance(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1000.0f);
    }
}
