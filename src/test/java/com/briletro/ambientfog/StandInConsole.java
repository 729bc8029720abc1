package com.briletro.ambientfog;

import com.briletro.ambientfog.config.FogConfig;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Drives the stand-in client the way `stubs/run-client` does: a console script in, printed lines out. */
final class StandInConsole {
    private StandInConsole() {
    }

    static List<String> run(Path gameDir, String script) throws Exception {
        return run(gameDir, Map.of(), script);
    }

    static List<String> run(Path gameDir, Map<String, String> env, String script) throws Exception {
        // Starts a separate JVM on the test class path, so every run is a fresh client that loads
        // its config from gameDir.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.StandInLauncher",
                "--gameDir", gameDir.toString());
        // Errors appear among the printed lines, and with one merged stream the client cannot
        // stall on a full, unread error pipe.
        builder.redirectErrorStream(true);
        // Puts stubs/bin, resolved against the working directory, ahead of the inherited PATH; the
        // ':' separator is the Unix one.
        builder.environment().put("PATH", Path.of("stubs", "bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        // Applied after PATH, so a PATH given by the caller replaces the one set above.
        builder.environment().putAll(env);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            // The trailing quit ends the client, and closing the stream ends its input.
            in.write((script + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads until the output closes, so the 60-second limit below only starts after that.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return out.lines().toList();
    }

    /** Writes the config the client will load (What's New already seen for this version). */
    static void writeConfig(Path gameDir, FogConfig config) throws IOException {
        // An empty version becomes 2.5 so What's New does not open first; this also changes the
        // caller's config object.
        config.lastSeenModVersion = config.lastSeenModVersion.isEmpty() ? "2.5" : config.lastSeenModVersion;
        Path file = configFile(gameDir);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().create().toJson(config));
    }

    static FogConfig readConfig(Path gameDir) throws IOException {
        return new GsonBuilder().create().fromJson(Files.readString(configFile(gameDir)), FogConfig.class);
    }

    static Path configFile(Path gameDir) {
        return gameDir.resolve("config/ambientfog/biome_fog.json");
    }

    /** The first printed line that starts with the prefix, or a failure naming what was printed. */
    static String line(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no line starting with '" + prefix + "' in:\n" + String.join("\n", out)));
    }

    /** Writes the config, runs the cases (each a script that joins a world) each followed by the frame commands,
     * and returns the line starting with the prefix that each case printed. */
    static List<String> perCase(Path gameDir, FogConfig config, String frame, String prefix, String... cases) throws Exception {
        writeConfig(gameDir, config);
        // The frame commands run after every case: cases a and b with frame render give a, render,
        // b, render.
        List<String> lines = lines(run(gameDir, String.join("\n" + frame + "\n", cases) + "\n" + frame), prefix);
        // Each case must print exactly one matching line.
        if (lines.size() != cases.length) {
            throw new AssertionError(cases.length + " cases, printed:\n" + String.join("\n", lines));
        }
        return lines;
    }

    /** The printed lines cut at each `screen` line: from it up to the next one. */
    static List<List<String>> perScreen(List<String> out) {
        List<List<String>> parts = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith("screen ")) {
                parts.add(new ArrayList<>());
            }
            // Lines before the first screen line belong to no part and are dropped.
            if (!parts.isEmpty()) {
                parts.get(parts.size() - 1).add(line);
            }
        }
        return parts;
    }

    static List<String> lines(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).toList();
    }
}
