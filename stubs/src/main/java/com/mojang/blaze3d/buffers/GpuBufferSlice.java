// Stand-in for Blaze3D's GpuBufferSlice: the values written into a uniform buffer slice.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(float... values) {
}
