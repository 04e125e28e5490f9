// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.MultiBufferSource, only what the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements MultiBufferSource {
    }
}
