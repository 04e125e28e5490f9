/*
 * Tints a shared uniform texture with the recruit's faction color and draws it through the recruit
 * model's renderFactionUniform at 0.72 alpha.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class RecruitFactionUniformLayer extends RenderLayer<RecruitEntity, RecruitModel> {

   private static final ResourceLocation UNIFORM_TEXTURE = new ResourceLocation("nortavex", "textures/entity/recruit/recruit_uniform.png");
   private static final int DEFAULT_UNIFORM_COLOR = 6844506;

   public RecruitFactionUniformLayer(RenderLayerParent<RecruitEntity, RecruitModel> parent) {
      super(parent);
   }

   public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, RecruitEntity recruit, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      int color = recruit.getFactionUnitColor();
      // Any negative value from getFactionUnitColor falls back to the default color, and zero or
      // positive values are used as they are.
      if (color < 0) {
         color = DEFAULT_UNIFORM_COLOR;
      }

      // The packed color is split into 0–1 channels; for example, 0xFF8000 gives red 1.0, green
      // 128/255 ≈ 0.502 and blue 0.0.
      float red = (float)(color >> 16 & 255) / 255.0F;
      float green = (float)(color >> 8 & 255) / 255.0F;
      float blue = (float)(color & 255) / 255.0F;
      VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(UNIFORM_TEXTURE));
      // The overlay is taken from LivingEntityRenderer for this recruit rather than the fixed
      // OverlayTexture.f_118083_ that the armor layer uses.
      int overlay = LivingEntityRenderer.m_115338_(recruit, 0.0F);
      this.m_117386_().renderFactionUniform(poseStack, consumer, packedLight, overlay, red, green, blue, 0.72F);
   }
}
