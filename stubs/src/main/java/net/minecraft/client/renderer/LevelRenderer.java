// Stand-in for Minecraft's LevelRenderer: reads fog and sky from the level's environment attributes at
// the camera, runs the sky pass and the clouds, and hands the frame what each was given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final SkyRenderer skyRenderer = new SkyRenderer();
    private final CloudRenderer cloudRenderer = new CloudRenderer();

    @FunctionalInterface
    private interface SkyPass {
        void execute(GpuBufferSlice fog, SkyRenderState state, SkyRenderer skyRenderer);
    }

    /** Renders the level; returns the sky and fog colours for the frame's two halves. */
    public int[] renderLevel(ClientLevel level, Camera camera, float partialTick) {
        Vec3 cameraPos = camera.position();
        EnvironmentAttributeSystem attributes = level.environmentAttributes();
        int fogColor = attributes.getValue(EnvironmentAttributes.FOG_COLOR, cameraPos);
        float fogStart = attributes.getValue(EnvironmentAttributes.FOG_START_DISTANCE, cameraPos);
        float fogEnd = attributes.getValue(EnvironmentAttributes.FOG_END_DISTANCE, cameraPos);
        GameRenderer.log(String.format("fog color=#%06X start=%s end=%s", fogColor & 0xFFFFFF, fogStart, fogEnd));

        SkyRenderState state = new SkyRenderState();
        state.skyColor = attributes.getValue(EnvironmentAttributes.SKY_COLOR, cameraPos);
        state.sunriseColor = attributes.getValue(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, cameraPos);
        GameRenderer.log(String.format("sky color=#%06X sunrise=#%08X", state.skyColor & 0xFFFFFF, state.sunriseColor));
        long dayTime = level.getOverworldClockTime();
        state.sunAngle = (float) (Math.floorMod(dayTime, 24000L) / 24000.0D * Math.PI * 2.0D);
        state.moonAngle = state.sunAngle + (float) Math.PI;
        state.starAngle = state.sunAngle;
        state.moonPhase = MoonPhase.values()[(int) Math.floorMod(dayTime / 24000L, 8L)];
        state.rainBrightness = 1.0F - level.getRainLevel(partialTick);
        state.starBrightness = (1.0F - level.daylight()) * state.rainBrightness;
        addSkyPass(new GpuBufferSlice(fogColor, fogStart, fogEnd), state);

        cloudRenderer.drawn = false;
        // Cloud colour, mode, height and distance are fixed here, while Minecraft takes them from
        // the options and the level.
        cloudRenderer.render(0xFFFFFFFF, CloudStatus.FANCY, 192.33F, 12, cameraPos, level.getGameTime(), partialTick);
        if (!cloudRenderer.drawn) {
            GameRenderer.log("clouds cancelled");
        }
        return new int[] {state.skyColor, fogColor};
    }

    /**
     * The pass runs at once here, while Minecraft only adds it to the frame graph and runs it
     * later in the frame.
     */
    private void addSkyPass(GpuBufferSlice fog, SkyRenderState state) {
        SkyPass pass = (fogSlice, skyState, sky) -> {
            PoseStack poseStack = new PoseStack();
            sky.renderSkyDisc(skyState.skyColor);
            if ((skyState.sunriseColor >>> 24) > 0) {
                sky.renderSunriseAndSunset(poseStack, skyState.sunAngle, skyState.sunriseColor);
            }
            sky.renderSunMoonAndStars(poseStack, skyState.sunAngle, skyState.moonAngle, skyState.starAngle, skyState.moonPhase,
                    skyState.rainBrightness, skyState.starBrightness);
        };
        skyRenderer.twilightDrawn = false;
        skyRenderer.sunMoonDrawn = false;
        int meshes = GameRenderer.meshCount();
        pass.execute(fog, state, skyRenderer);
        GameRenderer.log("twilight " + (skyRenderer.twilightDrawn ? "drawn" : "hidden"));
        GameRenderer.log("sunmoon " + (skyRenderer.sunMoonDrawn ? "drawn" : "hidden"));
        // Quads drawn during the sky pass are the horizon haze band.
        GameRenderer.logMeshesSince(meshes, "haze");
    }
}
