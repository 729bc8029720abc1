/*
 * Night and optional daytime star settings; both sets share the same bounds: amount 0..1000,
 * brightness 0..2 and twinkle 0..1.
 */
package com.briletro.ambientfog.config;

public final class StarsSettings {
    public boolean enabled = false;
    public float amount = 100.0f;
    public float brightness = 1.0f;
    // Star twinkle amount
    public float twinkle = 0.35f;

    // Day-time stars
    public boolean dayStars = false;
    public float dayAmount = 100.0f;
    public float dayBrightness = 1.0f;
    public float dayTwinkle = 0.35f;

    public void sanitize() {
        if (amount < 0.0f) amount = 0.0f;
        if (amount > 1000.0f) amount = 1000.0f;
        if (brightness < 0.0f) brightness = 0.0f;
        if (brightness > 2.0f) brightness = 2.0f;
        if (twinkle < 0.0f) twinkle = 0.0f;
        if (twinkle > 1.0f) twinkle = 1.0f;

        if (dayAmount < 0.0f) dayAmount = 0.0f;
        if (dayAmount > 1000.0f) dayAmount = 1000.0f;
        if (dayBrightness < 0.0f) dayBrightness = 0.0f;
        if (dayBrightness > 2.0f) dayBrightness = 2.0f;
        if (dayTwinkle < 0.0f) dayTwinkle = 0.0f;
        if (dayTwinkle > 1.0f) dayTwinkle = 1.0f;
    }
}
