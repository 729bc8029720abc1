// Stand-in for Blaze3D's MeshData: the built vertices, described for the frame log.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(int vertexCount, List<int[]> colors) implements AutoCloseable {
    public String describe() {
        int[] first = colors.get(0);
        int minAlpha = colors.stream().mapToInt(c -> c[3]).min().orElse(0);
        int maxAlpha = colors.stream().mapToInt(c -> c[3]).max().orElse(0);
        return String.format("vertices=%d color=#%02X%02X%02X alpha=%d..%d", vertexCount, first[0], first[1], first[2], minAlpha, maxAlpha);
    }

    @Override
    public void close() {
    }
}
