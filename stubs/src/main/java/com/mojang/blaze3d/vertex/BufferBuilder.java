// Stand-in for Blaze3D's BufferBuilder: collects vertex colours (RGBA).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
    private final List<int[]> colors = new ArrayList<>();
    private int vertices;

    /**
     * Unlike Blaze3D's, the position is dropped; only the count and colours are kept.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertices++;
        colors.add(new int[] {255, 255, 255, 255});
        return this;
    }

    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        colors.set(colors.size() - 1, new int[] {red, green, blue, alpha});
        return this;
    }

    public MeshData build() {
        return vertices == 0 ? null : new MeshData(vertices, List.copyOf(colors));
    }
}
