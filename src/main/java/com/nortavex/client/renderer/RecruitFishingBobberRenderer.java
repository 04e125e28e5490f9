/*
 * Renders a recruit's fishing bobber: first a line strip from the bobber to a point in front of
 * the owning recruit, then a textured quad for the bobber itself. The bobber and owner positions
 * are both interpolated with partialTick, so the line follows them between ticks. When
 * getOwnerRecruit returns null, only the quad is drawn.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFishingBobberEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RecruitFishingBobberRenderer extends EntityRenderer<RecruitFishingBobberEntity> {

   private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/entity/fishing_hook.png");
   /**
    * The render type is built once from the fixed texture and reused for every bobber quad.
    */
   private static final RenderType BOBBER_RENDER_TYPE = RenderType.m_110452_(TEXTURE);

   public RecruitFishingBobberRenderer(EntityRendererProvider.Context context) {
      super(context);
      super.f_114477_ = 0.0F;
   }

   public void m_7392_(RecruitFishingBobberEntity bobber, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      // The line is drawn before the pose stack is changed, so its points are relative to the
      // unrotated, unscaled bobber origin.
      this.renderFishingLine(bobber, partialTick, poseStack, buffer);
      poseStack.m_85836_();
      poseStack.m_252781_(this.f_114476_.m_253208_());
      poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
      poseStack.m_85841_(0.5F, 0.5F, 0.5F);
      PoseStack.Pose pose = poseStack.m_85850_();
      Matrix4f matrix = pose.m_252922_();
      Matrix3f normal = pose.m_252943_();
      VertexConsumer consumer = buffer.m_6299_(BOBBER_RENDER_TYPE);
      // Corners run counter-clockwise from (-0.5, -0.5). v is flipped, so y = -0.5 takes v = 1 and
      // y = 0.5 takes v = 0.
      vertex(consumer, matrix, normal, packedLight, -0.5F, -0.5F, 0.0F, 1.0F);
      vertex(consumer, matrix, normal, packedLight, 0.5F, -0.5F, 1.0F, 1.0F);
      vertex(consumer, matrix, normal, packedLight, 0.5F, 0.5F, 1.0F, 0.0F);
      vertex(consumer, matrix, normal, packedLight, -0.5F, 0.5F, 0.0F, 0.0F);
      poseStack.m_85849_();
      super.m_7392_(bobber, entityYaw, partialTick, poseStack, buffer, packedLight);
   }

   private void renderFishingLine(RecruitFishingBobberEntity bobber, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
      RecruitEntity owner = bobber.getOwnerRecruit();
      if (owner != null) {
         Vec3 rodTip = getRecruitRodTipPosition(owner, partialTick);
         double bobberX = Mth.m_14139_(partialTick, bobber.f_19790_, bobber.m_20185_());
         double bobberY = Mth.m_14139_(partialTick, bobber.f_19791_, bobber.m_20186_());
         double bobberZ = Mth.m_14139_(partialTick, bobber.f_19792_, bobber.m_20189_());
         // The offsets are the rod tip relative to the bobber; for example, a bobber at (10, 60,
         // 5) and a tip at (12, 62.5, 5) give (2, 2.5, 0).
         float dx = (float)(rodTip.f_82479_ - bobberX);
         float dy = (float)(rodTip.f_82480_ - bobberY);
         float dz = (float)(rodTip.f_82481_ - bobberZ);
         VertexConsumer line = buffer.m_6299_(RenderType.m_173247_());
         PoseStack.Pose pose = poseStack.m_85850_();
         Matrix4f matrix = pose.m_252922_();
         Matrix3f normal = pose.m_252943_();
         int segments = 24;

         // Line strip from the bobber to the rod tip with a slight upward arc.
         for(int i = 0; i <= 24; ++i) {
            float t = (float)i / 24.0F;
            float x = dx * t;
            float y = dy * t + 0.12F * Mth.m_14031_(t * 3.1415927F);
            float z = dz * t;
            line.m_252986_(matrix, x, y, z).m_6122_(32, 24, 16, 255).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
         }

      }
   }

   private static Vec3 getRecruitRodTipPosition(RecruitEntity owner, float partialTick) {
      double x = Mth.m_14139_(partialTick, owner.f_19790_, owner.m_20185_());
      double y = Mth.m_14139_(partialTick, owner.f_19791_, owner.m_20186_());
      double z = Mth.m_14139_(partialTick, owner.f_19792_, owner.m_20189_());
      // The body yaw is interpolated from f_20884_ to f_20883_, and 0.017453292 (π/180) converts
      // degrees to radians.
      float yawDegrees = Mth.m_14179_(partialTick, owner.f_20884_, owner.f_20883_);
      float yaw = yawDegrees * 0.017453292F;
      Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
      Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0D, -Mth.m_14031_(yaw));
      // The hand point is the position plus 1.23 up, 0.31 along right and 0.12 forward. The tip
      // adds another 0.5 forward and 0.36 up, so in total it sits 0.62 forward, 0.31 right and
      // 1.59 above the interpolated position.
      Vec3 hand = new Vec3(x, y + 1.23D, z).m_82549_(right.m_82490_(0.31D)).m_82549_(forward.m_82490_(0.12D));
      return hand.m_82549_(forward.m_82490_(0.5D)).m_82520_(0.0D, 0.36D, 0.0D);
   }

   /**
    * Writes one vertex on the z = 0 plane in opaque white, with the default overlay, the given
    * light and a (0, 1, 0) normal transformed by the pose.
    */
   private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int packedLight, float x, float y, float u, float v) {
      consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
   }

   public ResourceLocation m_5478_(RecruitFishingBobberEntity entity) {
      return TEXTURE;
   }
}
