// Stand-in for Minecraft's SkyRenderer: draws nothing; it hands the frame what each sky part was given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.level.MoonPhase;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class SkyRenderer {
    private static final int STAR_INDICES = 1500 * 6;

    private final DynamicUniforms dynamicUniforms = new DynamicUniforms();
    public boolean twilightDrawn;
    public boolean sunMoonDrawn;

    public void renderSkyDisc(int skyColor) {
        Vector4f modulator = new Vector4f(((skyColor >> 16) & 0xFF) / 255.0F, ((skyColor >> 8) & 0xFF) / 255.0F, (skyColor & 0xFF) / 255.0F, 1.0F);
        dynamicUniforms.writeTransform(new Matrix4f(), modulator, new Vector3f(), new Matrix4f());
    }

    public void renderSunriseAndSunset(PoseStack poseStack, float angleRadians, int color) {
        twilightDrawn = true;
    }

    public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase,
                                      float rainBrightness, float starBrightness) {
        sunMoonDrawn = true;
        if (starBrightness > 0.0F) {
            renderStars(starBrightness, poseStack);
        }
    }

    private void renderStars(float brightness, PoseStack poseStack) {
        RenderPass pass = new RenderPass();
        pass.drawIndexed(0, 0, STAR_INDICES, 1);
        GameRenderer.log("stars brightness=" + brightness + " indices=" + pass.indexCount());
    }
}
