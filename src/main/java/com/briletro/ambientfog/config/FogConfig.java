/*
 * Root configuration object holding global toggles, transition timings, the nested sky, haze,
 * cloud, star and weather sections, saved colors, completed biome names and per-biome settings
 * keyed by string. LinkedHashMap keeps the biome entries in insertion order.
 */
package com.briletro.ambientfog.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FogConfig {
    public int version = 27;
    /**
     * Compared with the running mod version at startup; the empty default makes the what's-new
     * screen show.
     */
    public String lastSeenModVersion = "";
    public boolean masterEnabled = false;
    public boolean disableTwilightRing = false;
    public boolean removeSkyInVoid = false;
    public float fogDensity = 1.0f;
    public float transitionColorTau = 2.0f;
    public float transitionDistanceTau = 2.0f;
    public boolean debugBiomeOnly = false;
    public SkySettings sky = new SkySettings();
    public HazeSettings haze = new HazeSettings();
    public CloudsSettings clouds = new CloudsSettings();
    public StarsSettings stars = new StarsSettings();
    public WeatherSettings weather = new WeatherSettings();
    public List<Integer> savedColors = new ArrayList<>();
    public List<String> completedBiomes = new ArrayList<>();
    public Map<String, BiomeFogSettings> biomes = new LinkedHashMap<>();
}
