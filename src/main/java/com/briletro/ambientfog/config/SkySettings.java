/*
 * Sky tint, night darkening and horizon fog-blend controls; sanitize clamps each float into the
 * ranges given beside the fields and leaves both booleans as they are.
 */
package com.briletro.ambientfog.config;

public final class SkySettings {
    public boolean enabled = false;
    public boolean renderNightSky = true;
    public float tintStrength = 0.45f;
    public float nightDarkening = 0.75f;
    public float fogBlendStrength = 180.0f;

    // Horizon blend controls
    // Strength multiplier (0..4)
    public float fogBlendHorizon = 1.0f;
    // Strength falloff radius multiplier (0.25..4)
    public float fogBlendHorizonRadius = 1.0f;
    // Horizon gradient power (0..2)
    public float fogBlendHorizonGradient = 1.0f;
    // Horizon shift (-50..50)
    public float fogBlendHorizonShift = 0.0f;

    public void sanitize() {
        if (tintStrength < 0.0f) tintStrength = 0.0f;
        if (tintStrength > 1.0f) tintStrength = 1.0f;
        if (nightDarkening < 0.0f) nightDarkening = 0.0f;
        if (nightDarkening > 1.0f) nightDarkening = 1.0f;
        // Unlike the four horizon controls, the blend strength is capped at 1000.
        if (fogBlendStrength < 0.0f) fogBlendStrength = 0.0f;
        if (fogBlendStrength > 1000.0f) fogBlendStrength = 1000.0f;

        if (fogBlendHorizon < 0.0f) fogBlendHorizon = 0.0f;
        if (fogBlendHorizon > 4.0f) fogBlendHorizon = 4.0f;
        if (fogBlendHorizonRadius < 0.25f) fogBlendHorizonRadius = 0.25f;
        if (fogBlendHorizonRadius > 4.0f) fogBlendHorizonRadius = 4.0f;
        if (fogBlendHorizonGradient < 0.0f) fogBlendHorizonGradient = 0.0f;
        if (fogBlendHorizonGradient > 2.0f) fogBlendHorizonGradient = 2.0f;
        if (fogBlendHorizonShift < -50.0f) fogBlendHorizonShift = -50.0f;
        if (fogBlendHorizonShift > 50.0f) fogBlendHorizonShift = 50.0f;
    }
}
