// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.MeshDefinition, only what the mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** A model mesh: a root part holding the named parts. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.m_171558_(), PartPose.f_171404_);

    public PartDefinition m_171576_() {
        return root;
    }
}
