// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.CubeDeformation, only what the mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on every side (in pixels), e.g. for armour and overlay layers. */
public class CubeDeformation {
    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }

    /** Host: this deformation grown by a further amount. */
    public CubeDeformation extend(float more) {
        return new CubeDeformation(grow + more);
    }
}
