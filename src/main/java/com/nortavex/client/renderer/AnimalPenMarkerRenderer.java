/*
 * Draws an AnimalPenMarkerEntity as a spinning lead item in the FIXED display context, lifted
 * slightly above the entity's origin. Each call pushes a pose, applies the lift, the dispatcher's
 * m_253208_ orientation, a spin that grows with the entity's age and a uniform scale, renders the
 * item through the game's item renderer, then pops the pose and lets the base renderer run.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.AnimalPenMarkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AnimalPenMarkerRenderer extends EntityRenderer<AnimalPenMarkerEntity> {
    private static final ItemStack LEAD = new ItemStack(Items.f_42655_);
    private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/item/lead.png");

    public AnimalPenMarkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(AnimalPenMarkerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The angle grows 0.65 per tick and partialTick fills in between ticks: f_19797_ 100 with
        // partialTick 0.5 gives 65.325.
        float spin = (entity.f_19797_ + partialTick) * 0.65f;
        poseStack.m_85837_(0.0, 0.35, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        poseStack.m_85841_(0.85F, 0.85F, 0.85F);
        Minecraft.m_91087_().m_91291_().m_269128_(
                LEAD,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );
        // Popped before super so the lift, rotations and scale affect only the item.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(AnimalPenMarkerEntity entity) {
        return EMPTY;
    }
}
