// Stand-in for Minecraft's RenderType: drawing a mesh hands it to the frame.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.GameRenderer;

public class RenderType {
    public void draw(MeshData mesh) {
        GameRenderer.drawn(mesh);
    }
}
