/*
 * Draws a spinning item model for the marker entity. Each frame the shared axe stack is raised,
 * tilted 25 degrees and turned by an angle that grows over time, then handed to the item renderer
 * before the base entity rendering runs.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.LumberAreaMarkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LumberAreaMarkerRenderer extends EntityRenderer<LumberAreaMarkerEntity> {

   private static final ItemStack AXE = new ItemStack(Items.f_42386_);
   private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/item/iron_axe.png");

   public LumberAreaMarkerRenderer(EntityRendererProvider.Context context) {
      super(context);
      super.f_114477_ = 0.0F;
   }

   public void m_7392_(LumberAreaMarkerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      poseStack.m_85836_();
      // The angle grows 0.65 per unit of f_19797_, and partialTick smooths it between ticks; for
      // example, 100 plus 0.5 gives 65.325 for the spin rotation below.
      float spin = ((float)entity.f_19797_ + partialTick) * 0.65F;
      poseStack.m_85837_(0.0D, 0.3D, 0.0D);
      // The m_253208_ orientation from f_114476_ is applied first, so the 25-degree tilt and the
      // spin both happen inside it.
      poseStack.m_252781_(this.f_114476_.m_253208_());
      poseStack.m_252781_(Axis.f_252403_.m_252977_(25.0F));
      poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
      poseStack.m_85841_(0.82F, 0.82F, 0.82F);
      Minecraft.m_91087_().m_91291_().m_269128_(AXE, ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
      // The pose is restored before the superclass call, so the offset, tilt, spin and 0.82 scale
      // do not reach whatever the base renderer draws.
      poseStack.m_85849_();
      super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
   }

   /**
    * The axe is drawn through the item renderer in m_7392_, not with this location, which is only
    * returned to callers that ask for the entity texture.
    */
   public ResourceLocation m_5478_(LumberAreaMarkerEntity entity) {
      return EMPTY;
   }
}
