/*
 * Draws a siege weapon entity as a single fixed item model, turned to the entity's yaw. It is
 * scaled by horizontalScale on both horizontal axes and by verticalScale vertically, as given at
 * construction.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.nortavex.entity.SiegeWeaponEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SiegeWeaponRenderer<T extends SiegeWeaponEntity> extends EntityRenderer<T> {
    private static final ResourceLocation FALLBACK_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/oak_planks.png");

    private final ItemStack modelStack;
    private final float horizontalScale;
    private final float verticalScale;

    public SiegeWeaponRenderer(EntityRendererProvider.Context context, Item modelItem,
                                float horizontalScale, float verticalScale) {
        super(context);
        this.modelStack = new ItemStack(modelItem);
        this.horizontalScale = horizontalScale;
        this.verticalScale = verticalScale;
        // f_114477_ follows horizontalScale, so a value of 2.0 gives 0.68, while f_114478_ is
        // fixed at 0.80.
        this.f_114477_ = horizontalScale * 0.34F;
        this.f_114478_ = 0.80F;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks,
                         PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The pose is lifted by half of verticalScale before scaling, so a verticalScale of 3.0
        // lifts it 1.5. The 180 minus yaw turn means a yaw of 90 gives 90 degrees about
        // Axis.f_252436_.
        poseStack.m_85837_(0.0D, verticalScale * 0.5D, 0.0D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        // horizontalScale applies to both x and z, so the footprint keeps its proportions while
        // the height varies on its own.
        poseStack.m_85841_(horizontalScale, verticalScale, horizontalScale);
        // The same modelStack, created once in the constructor, is drawn each frame in the FIXED
        // display context.
        Minecraft.m_91087_().m_91291_().m_269128_(
                modelStack,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return FALLBACK_TEXTURE;
    }
}
