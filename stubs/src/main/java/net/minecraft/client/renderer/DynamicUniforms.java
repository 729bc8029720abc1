// Stand-in for Minecraft's DynamicUniforms: a transform write hands its colour modulator and offset to the frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Unlike Minecraft, which writes all four values into a GPU uniform buffer, this ignores both
 * matrices.
 */
public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        GameRenderer.log("skydisc modulator=(" + colorModulator.x() + "," + colorModulator.y() + "," + colorModulator.z() + "," + colorModulator.w()
                + ") offset=(" + modelOffset.x() + "," + modelOffset.y() + "," + modelOffset.z() + ")");
        return new GpuBufferSlice(colorModulator.x(), colorModulator.y(), colorModulator.z(), colorModulator.w(),
                modelOffset.x(), modelOffset.y(), modelOffset.z());
    }
}
