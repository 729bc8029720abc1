/*
 * Cloud toggles plus the store-mode cloud shape and motion parameters and the tint and blend
 * strengths. AmbientFogClient reads storeModeCloud to decide when to log shader diagnostics.
 */
package com.briletro.ambientfog.config;

public final class CloudsSettings {
    public boolean enabled = false;
    public boolean renderNightClouds = true;
    public boolean vanillaShading = true;
    /**
     * Turning this on causes one shader diagnostic log on the next client tick.
     */
    public boolean storeModeCloud = false;
    public float storeModeCloudHeight = 3.5f;
    public float storeModeCloudLayerHeight = 0.0f;
    public float storeModeCloudOpacity = 1.0f;
    public float storeModeCloudSpeed = 1.0f;
    public float storeModeCloudWidth = 1.0f;
    public float storeModeCloudLength = 1.0f;
    public float renderDistanceScale = 1.0f;
    public float tintStrength = 1.0f;
    public float fogColorMixStrength = 0.0f;
    public float nightDarkening = 0.95f;
    public float horizonFogBlend = 420.0f;
    public boolean autoHorizonFogBlend = false;

    /**
     * Clamps each float on its own, with no ordering between fields: tint, fog mix, night
     * darkening, render distance scale and opacity to 0..1; height to 0.5..8; layer height to
     * -64..64; speed to 0..10; width and length to 0.5..3; horizon blend to 0..1000. The booleans,
     * autoHorizonFogBlend included, are left unchanged.
     */
    public void sanitize() {
        if (tintStrength < 0.0f) tintStrength = 0.0f;
        if (tintStrength > 1.0f) tintStrength = 1.0f;
        if (fogColorMixStrength < 0.0f) fogColorMixStrength = 0.0f;
        if (fogColorMixStrength > 1.0f) fogColorMixStrength = 1.0f;
        if (nightDarkening < 0.0f) nightDarkening = 0.0f;
        if (nightDarkening > 1.0f) nightDarkening = 1.0f;
        if (renderDistanceScale < 0.0f) renderDistanceScale = 0.0f;
        if (renderDistanceScale > 1.0f) renderDistanceScale = 1.0f;
        if (storeModeCloudHeight < 0.5f) storeModeCloudHeight = 0.5f;
        if (storeModeCloudHeight > 8.0f) storeModeCloudHeight = 8.0f;
        if (storeModeCloudLayerHeight < -64.0f) storeModeCloudLayerHeight = -64.0f;
        if (storeModeCloudLayerHeight > 64.0f) storeModeCloudLayerHeight = 64.0f;
        if (storeModeCloudOpacity < 0.0f) storeModeCloudOpacity = 0.0f;
        if (storeModeCloudOpacity > 1.0f) storeModeCloudOpacity = 1.0f;
        if (storeModeCloudSpeed < 0.0f) storeModeCloudSpeed = 0.0f;
        if (storeModeCloudSpeed > 10.0f) storeModeCloudSpeed = 10.0f;
        if (storeModeCloudWidth < 0.5f) storeModeCloudWidth = 0.5f;
        if (storeModeCloudWidth > 3.0f) storeModeCloudWidth = 3.0f;
        if (storeModeCloudLength < 0.5f) storeModeCloudLength = 0.5f;
        if (storeModeCloudLength > 3.0f) storeModeCloudLength = 3.0f;
        if (horizonFogBlend < 0.0f) horizonFogBlend = 0.0f;
        if (horizonFogBlend > 1000.0f) horizonFogBlend = 1000.0f;
    }
}
