/*
 * Draws a FarmMarkerEntity as an iron hoe item in the FIXED display context, lifted a little above
 * the entity's origin. The pose is pushed, turned by the dispatcher's m_253208_ orientation,
 * tilted by a fixed 28 degrees, spun with the entity's age and scaled. The item renderer then
 * draws it, and the pose is popped before the base renderer runs.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.FarmMarkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FarmMarkerRenderer extends EntityRenderer<FarmMarkerEntity> {
    private static final ItemStack HOE = new ItemStack(Items.f_42387_);
    private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/item/iron_hoe.png");

    public FarmMarkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FarmMarkerEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // At 0.65 per tick one full turn of 360 takes about 554 ticks.
        float spin = (entity.f_19797_ + partialTick) * 0.65f;
        poseStack.m_85837_(0.0, 0.22, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // The tilt is applied before the spin, so the hoe turns about an axis already tilted 28
        // degrees; swapping the two rotations changes the motion.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(28.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        poseStack.m_85841_(0.78F, 0.78F, 0.78F);
        Minecraft.m_91087_().m_91291_().m_269128_(
                HOE, ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_,
                poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Popped before super so the base renderer sees the untransformed stack.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FarmMarkerEntity entity) {
        return EMPTY;
    }
}
