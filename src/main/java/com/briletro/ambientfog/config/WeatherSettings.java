/*
 * Holds rain and thunder darkening profiles, with thunder given its own fog, sky and cloud
 * defaults.
 */
package com.briletro.ambientfog.config;

public final class WeatherSettings {
    public WeatherDarkeningProfile rain = new WeatherDarkeningProfile();
    public WeatherDarkeningProfile thunder = new WeatherDarkeningProfile();

    public WeatherSettings() {
        thunder.fog = 0.18f;
        thunder.sky = 0.18f;
        thunder.clouds = 0.20f;
    }

    public void sanitize() {
        if (rain == null) rain = new WeatherDarkeningProfile();
        rain.sanitize();
        // The thunder defaults are repeated here so that a null thunder profile gets the same
        // values the constructor sets.
        if (thunder == null) {
            thunder = new WeatherDarkeningProfile();
            thunder.fog = 0.18f;
            thunder.sky = 0.18f;
            thunder.clouds = 0.20f;
        }
        thunder.sanitize();
    }
}
