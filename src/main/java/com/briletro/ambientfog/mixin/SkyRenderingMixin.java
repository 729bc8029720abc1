/*
 * Hooks the sky renderer to change star brightness and count, draw extra rotated star layers and
 * daytime stars, hide the sky bodies and twilight ring below the world, and pass horizon blend
 * settings to the sky disc. Static fields carry context from the outer hooks into nested
 * renderStars calls: the HEAD brightness modifier and the drawIndexed count modifier read the
 * current layer, its count factor and whether day stars are drawing. The renderStars TAIL hook
 * saves nothing itself. It re-enters renderStars once for each extra layer, using the base
 * brightness saved at HEAD, and resets the layer state when done.
 */
package com.briletro.ambientfog.mixin;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.StarsSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public abstract class SkyRenderingMixin {
    /**
     * The camera must be more than this many blocks below the level's minimum Y before the sky is
     * hidden.
     */
    private static final double AMBIENTFOG_VOID_HIDE_OFFSET = 1.5D;
    /**
     * Passed to renderStars for day stars, then scaled at HEAD by dayBrightness and twinkle.
     */
    private static final float AMBIENTFOG_DAY_STAR_BRIGHTNESS = 1.0F;
    /**
     * Set while the TAIL hook draws extra layers, so the nested renderStars calls return from that
     * hook at once instead of recursing.
     */
    private static boolean ambientfog$renderingExtraStars = false;
    /**
     * While set, the getActive helpers read the day settings instead of the night ones.
     */
    private static boolean ambientfog$renderingDayStars = false;
    /**
     * 0 is the base star draw, whose count is scaled by amount/100; 1 and up are the extra layers
     * set by ambientfog$drawLayer, which also get their own twinkle speed, phase and strength.
     */
    private static int ambientfog$starLayer = 0;
    /**
     * The count fraction for extra layers: 1 for a full layer, below 1 for the last partial layer.
     */
    private static float ambientfog$layerCountFactor = 1.0F;
    /**
     * The unmodified brightness saved at HEAD, so that extra layers start from it rather than from
     * a value that was already scaled and flickered.
     */
    private static float ambientfog$baseBrightness = 1.0F;

    @Shadow
    private void renderStars(float brightness, PoseStack matrices) {
    }

    @ModifyArg(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V"),
            index = 0
    )
    private float ambientfog$forceDayStars(float brightness) {
        return brightness;
    }

    @ModifyVariable(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private float ambientfog$modifyStarBrightness(float brightness) {
        // Saved before the config checks, so it is set on every call.
        ambientfog$baseBrightness = brightness;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null) return brightness;
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) return brightness;

        float result = brightness;
        // For example, an input of 0.5 with brightness 2 gives 1.0 before flicker.
        result *= getActiveBrightness(stars);

        // With no level loaded, time stays 0 and both sines depend only on the phase.
        long worldTime = 0L;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.level != null) {
            worldTime = mc.level.getGameTime();
        }

        // Per-layer speed, phase and strength so extra layers don't twinkle in sync
        double t = (double) worldTime * (0.22f + 0.05f * (ambientfog$starLayer % 5));
        // For example, layer 2 is offset by 3.46 radians.
        float phase = ambientfog$starLayer * 1.73f;
        // The modulo runs on ints before dividing. Layer 0 gets 0.65 of the twinkle, and layer 1
        // gets 0.65 + 0.35 × 0.37 ≈ 0.78.
        float layerTwinkle = getActiveTwinkle(stars) * (0.65f + 0.35f * ((ambientfog$starLayer * 37) % 100 / 100.0f));
        // The two sines have amplitudes 0.24 and 0.12, so with layerTwinkle at most about 1 the
        // factor stays within roughly 0.64 to 1.36.
        float flicker = 1.0f + (float)(Math.sin(t + phase) * 0.24 + Math.sin(t * 1.91f + phase * 0.6f) * 0.12f) * layerTwinkle;

        return Mth.clamp(result * flicker, 0.0F, 1.0F);
    }

    @ModifyArg(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"),
            index = 2
    )
    private int ambientfog$modifyStarCount(int originalIndexCount) {
        // Changes the third argument of drawIndexed, so only part of the star index buffer is
        // drawn.
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null) return originalIndexCount;
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) return originalIndexCount;

        float amount = getActiveAmount(stars);
        // For example, amount 40 gives 0.4 on the base layer, and amount 250 clamps to 1 so the
        // whole base set is drawn. Extra layers use their own factor instead.
        float factor = ambientfog$starLayer == 0 ? Mth.clamp(amount / 100.0F, 0.0F, 1.0F) : Mth.clamp(ambientfog$layerCountFactor, 0.0F, 1.0F);
        // For example, 1200 × 0.37 = 444, which is already a multiple of 6.
        int count = Math.max(0, (int)(originalIndexCount * factor));
        // Round down to whole quads (6 indices each)
        return count - (count % 6);
    }

    @Inject(
            method = "renderStars(FLcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderExtraStars(float brightness, PoseStack matrices, CallbackInfo ci) {
        // The calls to renderStars made from ambientfog$drawLayer reach this hook again, and this
        // check stops them from adding layers of their own.
        if (ambientfog$renderingExtraStars) return;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) {
            // Resetting here keeps a stale layer from a previous frame out of later draws.
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return;
        }

        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled) {
            ambientfog$starLayer = 0;
            ambientfog$layerCountFactor = 1.0F;
            return;
        }

        float amount = getActiveAmount(stars);
        // For example, amount 250 gives over = 1.5: one full layer with index 1, then a half layer
        // with index 2. Amounts up to 100 give no extra layers.
        float over = Math.max(0.0F, amount - 100.0F) / 100.0F;
        int fullLayers = (int)Math.floor(over);
        float partialLayer = over - fullLayers;

        // Set before the loop so the nested TAIL calls return early.
        ambientfog$renderingExtraStars = true;
        int layer = 1;

        for (int i = 0; i < fullLayers; i++) {
            // layer and i + 1 advance together, so each extra layer gets both a distinct rotation
            // and a distinct twinkle.
            ambientfog$drawLayer(matrices, ambientfog$baseBrightness, layer++, 1.0F, i + 1);
        }

        // Tiny remainders are skipped; amount 100.5 gives 0.005 and draws nothing more.
        if (partialLayer > 0.01F) {
            ambientfog$drawLayer(matrices, ambientfog$baseBrightness, layer++, partialLayer, fullLayers + 1);
        }

        // After this reset, the next renderStars call counts as layer 0 again, with a full count
        // factor.
        ambientfog$renderingExtraStars = false;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
    }

    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("TAIL")
    )
    private void ambientfog$renderDayStars(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg == null || cfg.stars == null || matrices == null) return;
        StarsSettings stars = cfg.stars;
        stars.sanitize();
        if (!stars.enabled || !stars.dayStars) return;
        // Day stars draw only when the passed star brightness is at most 0.05, when the normal
        // stars are near invisible.
        if (starBrightness > 0.05F) return;

        // The flag stays set through renderStars and its TAIL hook, so dayAmount also decides how
        // many extra day layers are added.
        ambientfog$renderingDayStars = true;
        ambientfog$starLayer = 0;
        ambientfog$layerCountFactor = 1.0F;
        // The sky's rotation was popped before this hook: turn the day stars with the sky, as the night stars are.
        matrices.pushPose();
        // The Y turn is in degrees, while the X turn uses starAngle as radians.
        matrices.mulPose(Axis.YP.rotationDegrees(-90.0F));
        matrices.mulPose(Axis.XP.rotation(starAngle));
        renderStars(AMBIENTFOG_DAY_STAR_BRIGHTNESS, matrices);
        matrices.popPose();
        ambientfog$renderingDayStars = false;
    }

    /**
     * Capped at 1000, which gives up to 9 full extra layers.
     */
    private static float getActiveAmount(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayAmount : stars.amount;
        return Mth.clamp(value, 0.0F, 1000.0F);
    }

    private static float getActiveBrightness(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayBrightness : stars.brightness;
        // Brightness may reach 2, doubling the star brightness before the final clamp to 1.
        return Mth.clamp(value, 0.0F, 2.0F);
    }

    private static float getActiveTwinkle(StarsSettings stars) {
        float value = ambientfog$renderingDayStars ? stars.dayTwinkle : stars.twinkle;
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Each layer turns the same star mesh by index × 31° about Y and index × 17° about X; index 2
     * gives 62° and 34°, spreading the copies apart.
     */
    private void ambientfog$drawLayer(PoseStack matrices, float brightness, int layer, float countFactor, int index) {
        matrices.pushPose();
        matrices.mulPose(Axis.YP.rotationDegrees(index * 31.0F));
        matrices.mulPose(Axis.XP.rotationDegrees(index * 17.0F));
        // Set before renderStars so its HEAD and drawIndexed modifiers read this layer's values.
        ambientfog$starLayer = layer;
        ambientfog$layerCountFactor = countFactor;
        renderStars(brightness, matrices);
        matrices.popPose();
    }

    @Inject(
            method = "renderSunMoonAndStars(Lcom/mojang/blaze3d/vertex/PoseStack;FFFLnet/minecraft/world/level/MoonPhase;FF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ambientfog$removeSkyBodiesInVoid(PoseStack matrices, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainGradient, float starBrightness, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        // Cancelling at HEAD skips the sun, moon and stars, and also the day-star TAIL hook.
        if (ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera())) {
            ci.cancel();
        }
    }

    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"),
            index = 1
    )
    private Vector4fc ambientfog$injectHorizonRadius(Vector4fc original) {
        // Defaults to 1 when no sky config exists; otherwise it is kept within 0.25 to 4.
        float radius = 1.0F;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            radius = Mth.clamp(cfg.sky.fogBlendHorizonRadius, 0.25F, 4.0F);
        }
        // Only the fourth component is replaced; x, y and z pass through unchanged.
        return new Vector4f(original.x(), original.y(), original.z(), radius);
    }

    @ModifyArg(
            method = "renderSkyDisc(I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicUniforms;writeTransform(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"),
            index = 2
    )
    private Vector3fc ambientfog$injectHorizonTuning(Vector3fc original) {
        // Defaults of 1 for strength and 0 for shift apply when no sky config exists.
        float strength = 1.0F;
        float shift = 0.0F;
        FogConfig cfg = AmbientFogClient.getConfig();
        if (cfg != null && cfg.sky != null) {
            cfg.sky.sanitize();
            strength = Mth.clamp(cfg.sky.fogBlendHorizonGradient, 0.0F, 2.0F);
            shift = Mth.clamp(cfg.sky.fogBlendHorizonShift, -50.0F, 50.0F);
        }
        // Replaces x and y and keeps the original z.
        return new Vector3f(strength, shift, original.z());
    }

    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void ambientfog$disableTwilightRing(PoseStack matrices, float angleRadians, int color, CallbackInfo ci) {
        FogConfig cfg = AmbientFogClient.getConfig();
        Minecraft mc = Minecraft.getInstance();
        boolean hideInVoid = mc != null && mc.level != null && ambientfog$shouldHideSkyInVoid(mc.level, mc.gameRenderer.getMainCamera());
        // The ring is skipped when it is turned off in the config or when the camera is in the
        // void.
        if ((cfg != null && cfg.disableTwilightRing) || hideInVoid) {
            ci.cancel();
        }
    }

    private static boolean ambientfog$shouldHideSkyInVoid(ClientLevel world, Camera camera) {
        FogConfig cfg = AmbientFogClient.getConfig();
        // Returns false on a missing config, when the option is off, or on a null level or camera.
        if (cfg == null || !cfg.removeSkyInVoid || world == null || camera == null) return false;
        Vec3 cameraPos = camera.position();
        if (cameraPos == null) return false;
        // For example, with a minimum Y of -64 the sky hides below -65.5.
        return cameraPos.y < world.getMinY() - AMBIENTFOG_VOID_HIDE_OFFSET;
    }
}
