// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.OverlayTexture, only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u (white flash, 0-15) in the low 16 bits, v (red hurt tint) above. */
public class OverlayTexture {
    public static final int f_118083_ = pack(0, 10);

    /** Host: packs u and v as the game does. */
    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
