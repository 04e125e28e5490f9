/*
 * Draws a FishingAreaMarkerEntity as a fishing rod item in the FIXED display context, raised
 * slightly above the entity's origin. The pose is pushed, turned by the dispatcher's m_253208_
 * orientation, tilted by a fixed 24 degrees and spun as the entity ages, then scaled. The item
 * renderer draws it, and the pose is popped before the base renderer runs.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.FishingAreaMarkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FishingAreaMarkerRenderer extends EntityRenderer<FishingAreaMarkerEntity> {
    private static final ItemStack ROD = new ItemStack(Items.f_42523_);
    private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/item/fishing_rod.png");

    public FishingAreaMarkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FishingAreaMarkerEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The age-based angle grows 0.65 per tick: at f_19797_ 40 with partialTick 0 it is 26.
        float spin = (entity.f_19797_ + partialTick) * 0.65f;
        poseStack.m_85837_(0.0, 0.22, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // Tilt comes before spin, so the rod turns about an axis already tilted 24 degrees rather
        // than wobbling.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(24.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        poseStack.m_85841_(0.78F, 0.78F, 0.78F);
        Minecraft.m_91087_().m_91291_().m_269128_(
                ROD, ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_,
                poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Popped before super so the lift, rotations and scale affect only the rod.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FishingAreaMarkerEntity entity) {
        return EMPTY;
    }
}
