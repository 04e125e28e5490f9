// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.LivingEntityRenderer, only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws a living entity: turns the pose to its body rotation, poses the model (setupAnim), puts the
 * model into the entity-texture buffer, runs every layer, then the name tag; RenderLivingEvent.Post
 * follows.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M m_7200_() {
        return model;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        // Only RenderLivingEvent.Post is posted, while the game first posts a cancellable
        // RenderLivingEvent.Pre and skips drawing when it is cancelled.
        poseStack.m_85836_();
        model.riding = entity.m_20159_();
        model.f_102610_ = entity.m_6162_();
        float bodyRot = Mth.m_14179_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14177_(entity.m_146908_() - bodyRot);
        float headPitch = entity.m_146909_();
        float ageInTicks = entity.f_19797_ + partialTick;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        Vec3 motion = entity.m_20184_();
        // Limb swing comes from horizontal speed and age here, not from the entity's walk
        // animation as in the game; for example, speed 0.1 gives amount 0.4.
        float limbSwingAmount = Math.min(1.0F, (float) Math.sqrt(motion.f_82479_ * motion.f_82479_
                + motion.f_82481_ * motion.f_82481_) * 4.0F);
        float limbSwing = ageInTicks * 0.6F * limbSwingAmount;
        model.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(m_5478_(entity)));
        model.m_7695_(poseStack, consumer, packedLight, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        for (RenderLayer<T, M> layer : layers) {
            layer.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                    headYaw, headPitch);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, poseStack, buffer, packedLight));
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    /** Not for the camera entity, a ridden entity, or one invisible to the player. */
    @Override
    protected boolean shouldShowName(T entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (entity == minecraft.m_91288_() || entity.m_20160_()) {
            return false;
        }
        if (minecraft.f_91074_ != null && entity.m_20177_(minecraft.f_91074_)) {
            return false;
        }
        return super.shouldShowName(entity);
    }

    /** White flash (u) from the progress given, red tint (v) while the entity is dead or dying. */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (Mth.m_14036_(whiteOverlayProgress, 0.0F, 1.0F) * 15.0F);
        // Here the red tint (3) depends only on health at or below zero, while the game shows it
        // whenever the hurt or death timer is running.
        int v = entity.m_21223_() <= 0.0F ? 3 : 10;
        return OverlayTexture.pack(u, v);
    }
}
