/*
 * Builds resource pack folders and mod folders holding shader files under a temporary game folder,
 * then runs the console. screenLines opens the config screen and returns its conflict lines, which
 * name the source for each shader slot or "missing". Because story clouds are off in the configs
 * it writes, it also asserts that no diagnostic is logged. The last test turns story clouds on and
 * checks the four logged shader sources and their order.
 */
package com.briletro.ambientfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.ambientfog.config.FogConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Shader conflicts named on the config screen for a resource pack or another mod, and the
// diagnostics logged while story clouds are on.
class ShaderConflictTest {
    /**
     * The cloud vertex shader path inside a pack or a mod folder; a file there counts as an
     * override.
     */
    private static final String CLOUDS = "assets/minecraft/shaders/core/rendertype_clouds.vsh";

    @TempDir
    Path gameDir;

    /**
     * Creates the parent folders first, so any nested asset path can be written.
     */
    private void file(String path, String text) throws Exception {
        Path file = gameDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Writes a minimal mod descriptor. The conflict lines show the name field, not the id, and the
     * shader file holds only a comment.
     */
    private void mod(String id, String name, String shader) throws Exception {
        file("mods/" + id + "/fabric.mod.json",
                "{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"version\":\"1.0\"}");
        file("mods/" + id + "/" + shader, "// " + id);
    }

    private List<String> screenLines(FogConfig cfg) throws Exception {
        StandInConsole.writeConfig(gameDir, cfg);
        List<String> out = StandInConsole.run(gameDir, "key B\ntick\nrender");
        // Guards that story clouds really are off: with them off, nothing is logged.
        assertEquals(List.of(), StandInConsole.lines(out, "Shader diagnostic"), "story clouds are off");
        return StandInConsole.lines(out, "gui Shader conflict");
    }

    @Test
    void aResourcePackOverridingTheCloudShaderIsNamed() throws Exception {
        // One cloud shader override is named for both the story clouds and cloud shader slots. No
        // sky shader exists, so that slot reads missing.
        file("resourcepacks/cloudpack/" + CLOUDS, "// pack");
        assertEquals(List.of("gui Shader conflict, Story clouds: cloudpack", "gui Shader conflict, Cloud shader: cloudpack",
                "gui Shader conflict, Sky shader: missing"), screenLines(new FogConfig()));
    }

    @Test
    void otherModsProvidingShadersAreNamed() throws Exception {
        // Each mod supplies a different shader, so each slot names the mod that provides its file.
        mod("bedrockify", "BedrockIfy", CLOUDS);
        mod("skytweaks", "Sky Tweaks", "assets/minecraft/shaders/core/sky.vsh");
        assertEquals(List.of("gui Shader conflict, Story clouds: BedrockIfy", "gui Shader conflict, Cloud shader: BedrockIfy",
                "gui Shader conflict, Sky shader: Sky Tweaks"), screenLines(new FogConfig()));
    }

    @Test
    void storyCloudsLogTheShaderSourcesOnce() throws Exception {
        file("resourcepacks/cloudpack/" + CLOUDS, "// pack");
        FogConfig cfg = new FogConfig();
        cfg.clouds.storeModeCloud = true;
        StandInConsole.writeConfig(gameDir, cfg);
        List<String> out = StandInConsole.run(gameDir, "tick 3");

        // Cuts off the log prefix so that only the diagnostic text is compared.
        List<String> logged = out.stream().filter(l -> l.contains("Shader diagnostic: ")).map(l -> l.substring(l.indexOf("Shader diagnostic: ")))
                .toList();
        // A pack file is reported as file/ followed by the pack folder name; sources that are not
        // present read missing.
        assertEquals(List.of("Shader diagnostic: minecraft:shaders/core/rendertype_clouds.vsh source=file/cloudpack",
                "Shader diagnostic: minecraft:shaders/include/mcsm.glsl source=missing",
                "Shader diagnostic: minecraft:shaders/core/sky.vsh source=missing",
                "Shader diagnostic: minecraft:shaders/core/sky.fsh source=missing"), logged);
        // Checks the level and logger name in front of the message.
        assertTrue(out.stream().anyMatch(l -> l.contains("INFO atmospherics - Shader diagnostic: ")), String.join("\n", out));
    }
}
