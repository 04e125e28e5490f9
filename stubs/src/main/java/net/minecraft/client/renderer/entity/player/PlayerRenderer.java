// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.player.PlayerRenderer, only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws players with a PlayerModel and their held items. Arm poses are set from the held items
 * first; RenderPlayerEvent.Pre may then change them (or cancel the drawing).
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context) {
        // Here there is no slim-arm option and only a held-item layer, while the game also adds
        // armour, cape, elytra and other layers.
        super(context, new PlayerModel<>(LayerDefinition.m_171565_(
                HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F), 64, 64).bakeRoot()), 0.5F);
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // Poses here are only EMPTY or ITEM, set per hand, while the game also uses poses such as
        // bow or block.
        model.f_102816_ = player.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.f_102815_ = player.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.f_102817_ = player.m_6047_();
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this))) {
            return;
        }
        super.m_7392_(player, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }
}
