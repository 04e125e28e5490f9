/*
 * Draws the sloop entirely from scaled block models. The frame is first turned by the entity's yaw
 * and lifted slightly, then fixed loops of box parts lay out three hull rows, end rails, a deck
 * grid, a vertical column, a crossbar, a panel grid and an end plate. Finally one box is added per
 * cannon hardpoint the entity reports as installed. Every part goes through renderPart, which
 * draws a block scaled to the part's size and centred on the given point. All of this sits between
 * a matching pair of stack calls, so the parent renderer gets back the pose it passed in.
 */
package com.nortavex.naval.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.naval.entity.NavalSloopEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NavalSloopRenderer extends EntityRenderer<NavalSloopEntity> {
    /**
     * Taken once from the client instance in the constructor and reused for every part drawn.
     */
    private final BlockRenderDispatcher blockRenderer;

    public NavalSloopRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = Minecraft.m_91087_().m_91289_();
        this.f_114477_ = 1.7F;
    }

    @Override
    public void m_7392_(NavalSloopEntity sloop, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Because the rotation of 180 minus the yaw comes before every offset below, all those
        // offsets are in the boat's own frame.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_85837_(0.0D, 0.15D, 0.0D);

        // Three rows of 7 parts along z, with centres from -2.16 to 2.16 in steps of 0.72, so with
        // depth 0.72 each row spans -2.52 to 2.52. The middle row sits lower (-0.32) than the side
        // rows (-0.2).
        for (int z = -3; z <= 3; z++) {
            renderPart(Blocks.f_50745_.m_49966_(), poseStack, buffer, packedLight, -0.72D, -0.2D, z * 0.72D, 0.72F, 0.52F, 0.72F);
            renderPart(Blocks.f_50745_.m_49966_(), poseStack, buffer, packedLight, 0.0D, -0.32D, z * 0.72D, 0.72F, 0.45F, 0.72F);
            renderPart(Blocks.f_50745_.m_49966_(), poseStack, buffer, packedLight, 0.72D, -0.2D, z * 0.72D, 0.72F, 0.52F, 0.72F);
        }

        for (int x = -1; x <= 1; x++) {
            // x from -1 to 1 gives centres at -0.68, 0 and 0.68, repeated at each end, z -2.88 and
            // 2.88.
            renderPart(Blocks.f_50741_.m_49966_(), poseStack, buffer, packedLight, x * 0.68D, 0.18D, -2.88D, 0.68F, 0.38F, 0.68F);
            renderPart(Blocks.f_50741_.m_49966_(), poseStack, buffer, packedLight, x * 0.68D, 0.18D, 2.88D, 0.68F, 0.38F, 0.68F);
        }

        for (int z = -2; z <= 2; z++) {
            for (int x = -1; x <= 1; x++) {
                renderPart(Blocks.f_50399_.m_49966_(), poseStack, buffer, packedLight, x * 0.7D, 0.16D, z * 0.72D, 0.7F, 0.32F, 0.72F);
            }
        }

        // Five stacked segments of height 0.72, centred from 0.55 up to 3.43 (0.55 + 4 × 0.72).
        for (int y = 0; y < 5; y++) {
            renderPart(Blocks.f_50483_.m_49966_(), poseStack, buffer, packedLight, 0.0D, 0.55D + y * 0.72D, -0.1D, 0.34F, 0.72F, 0.34F);
        }
        for (int x = -2; x <= 2; x++) {
            renderPart(Blocks.f_50483_.m_49966_(), poseStack, buffer, packedLight, x * 0.6D, 3.02D, -0.1D, 0.6F, 0.18F, 0.18F);
        }
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y < 3; y++) {
                // A 5 by 3 grid of thin panels centred from height 1.55 to 2.51, set just off the
                // column at z -0.08.
                renderPart(Blocks.f_50041_.m_49966_(), poseStack, buffer, packedLight, x * 0.52D, 1.55D + y * 0.48D, -0.08D, 0.52F, 0.48F, 0.1F);
            }
        }
        renderPart(Blocks.f_50221_.m_49966_(), poseStack, buffer, packedLight, 0.0D, -0.1D, 3.36D, 0.56F, 0.82F, 0.16F);

        // Hardpoints 0 and 1 sit on the -x side and 2 and 3 on the +x side, each pair at z -1.35
        // and 1.15. The index must match the bit that isCannonInstalled tests.
        renderCannonIfInstalled(sloop, 0, -1.25D, 0.38D, -1.35D, poseStack, buffer, packedLight);
        renderCannonIfInstalled(sloop, 1, -1.25D, 0.38D, 1.15D, poseStack, buffer, packedLight);
        renderCannonIfInstalled(sloop, 2, 1.25D, 0.38D, -1.35D, poseStack, buffer, packedLight);
        renderCannonIfInstalled(sloop, 3, 1.25D, 0.38D, 1.15D, poseStack, buffer, packedLight);

        poseStack.m_85849_();
        // The parent call comes after the pose is restored, so it sees the stack without the
        // rotation and lift.
        super.m_7392_(sloop, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private void renderCannonIfInstalled(NavalSloopEntity sloop, int hardpoint, double x, double y, double z, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!sloop.isCannonInstalled(hardpoint)) {
            return;
        }
        renderPart(Blocks.f_50734_.m_49966_(), poseStack, buffer, packedLight, x, y, z, 0.52F, 0.34F, 0.72F);
    }

    /**
     * (x, y, z) is the part's centre: subtracting half the size before scaling moves the block's
     * corner there. For example, sx 0.72 at x 0 starts the block at -0.36 and ends it at 0.36. The
     * translate must come before the scale, or the offset would be scaled too.
     */
    private void renderPart(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, double x, double y, double z, float sx, float sy, float sz) {
        poseStack.m_85836_();
        poseStack.m_85837_(x - sx * 0.5D, y - sy * 0.5D, z - sz * 0.5D);
        poseStack.m_85841_(sx, sy, sz);
        this.blockRenderer.m_110912_(state, poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(NavalSloopEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
