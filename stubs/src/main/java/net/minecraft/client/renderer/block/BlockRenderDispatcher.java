// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.block.BlockRenderDispatcher, only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

/** Draws single blocks as a unit cube (24 vertices) on the block atlas; air draws nothing. */
public class BlockRenderDispatcher {
    private static final RenderType BLOCK = RenderType.named("entity_solid", TextureAtlas.f_118259_);
    private static final ModelPart.Cube CUBE = new ModelPart.Cube(0, 0, 0, 0, 0, 16, 16, 16, 0, false, 64, 32);

    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                          int packedOverlay) {
        if (state == null || state.m_60795_()) {
            return;
        }
        VertexConsumer consumer = buffer.m_6299_(BLOCK);
        PoseStack.Pose pose = poseStack.m_85850_();
        CUBE.compile(pose.m_252922_(), pose.m_252943_(), consumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
