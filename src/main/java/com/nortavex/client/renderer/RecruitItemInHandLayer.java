/*
 * Renders held items for recruit entities and changes only one case. When a recruit of the
 * FISHERMAN profession holds a stack whose item is a FishingRodItem, a new stack of Items.f_42523_
 * goes to the inherited m_117184_ in place of the held stack. Every other entity, profession or
 * item goes to the inherited method unchanged.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class RecruitItemInHandLayer extends ItemInHandLayer<RecruitEntity, RecruitModel> {

    public RecruitItemInHandLayer(RenderLayerParent<RecruitEntity, RecruitModel> parent,
                                   ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }

    @Override
    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                             HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // All three conditions must hold. The instanceof pattern also binds recruit, so a
        // LivingEntity that is not a recruit never reaches getRecruitProfession.
        if (entity instanceof RecruitEntity recruit
                && recruit.getRecruitProfession() == RecruitProfession.FISHERMAN
                && stack.m_41720_() instanceof FishingRodItem) {
            // Fishermen always show a plain fishing rod, whatever state the held rod is in.
            ItemStack cleanRodVisual = new ItemStack(Items.f_42523_);
            // The early return keeps the held stack from also being drawn by the fall-through call
            // below.
            super.m_117184_(entity, cleanRodVisual, displayContext, arm, poseStack, buffer, packedLight);
            return;
        }
        super.m_117184_(entity, stack, displayContext, arm, poseStack, buffer, packedLight);
    }
}
