/*
 * Draws a GenericWorkAreaMarkerEntity as a spinning item chosen from its WorkAreaType, so one
 * renderer serves several area kinds. Each call picks the item first, then pushes the pose, lifts
 * it, applies the dispatcher's m_253208_ orientation, spins and scales it, draws it in the FIXED
 * display context, and pops the pose before the base renderer runs.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GenericWorkAreaMarkerRenderer extends EntityRenderer<GenericWorkAreaMarkerEntity> {
    private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/item/barrier.png");

    public GenericWorkAreaMarkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(GenericWorkAreaMarkerEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The item is chosen and a fresh ItemStack built on every render call, so a changed area
        // type shows on the next frame.
        ItemStack stack = markerItem(entity.getAreaType());
        poseStack.m_85836_();
        // Spins at 0.55 per tick, slower than the 0.65 of the other markers: 100 ticks give 55.
        float spin = (entity.f_19797_ + partialTick) * 0.55f;
        poseStack.m_85837_(0.0, 0.22, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        poseStack.m_85841_(0.72F, 0.72F, 0.72F);
        Minecraft.m_91087_().m_91291_().m_269128_(
                stack, ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_,
                poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Popped before super so the transforms affect only the item.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * STORAGE, KITCHEN, HOME, MINING and UPKEEP each get their own item, and every other type
     * falls to the default case. type must not be null, since a switch on a null enum throws
     * NullPointerException.
     */
    private ItemStack markerItem(WorkAreaType type) {
        return switch (type) {
            case STORAGE -> new ItemStack(Items.f_42009_);
            case KITCHEN -> new ItemStack(Items.f_42769_);
            case HOME -> new ItemStack(Items.f_42570_);
            case MINING -> new ItemStack(Items.f_42385_);
            case UPKEEP -> new ItemStack(Items.f_42469_);
            default -> new ItemStack(Items.f_42127_);
        };
    }

    @Override
    public ResourceLocation m_5478_(GenericWorkAreaMarkerEntity entity) {
        return EMPTY;
    }
}
