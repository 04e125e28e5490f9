// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.blockentity.BannerRenderer, only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

/** Draws banner flags: the flag part once for the base and once per pattern layer. */
public class BannerRenderer {
    /** Host: the vanilla banner model layer (flag, pole, bar). */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("flag", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-10.0F, 0.0F, -2.0F, 20.0F, 40.0F, 1.0F), PartPose.f_171404_);
        root.m_171599_("pole", CubeListBuilder.m_171558_().m_171514_(44, 0)
                .m_171481_(-1.0F, -30.0F, -1.0F, 2.0F, 42.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("bar", CubeListBuilder.m_171558_().m_171514_(0, 42)
                .m_171481_(-10.0F, -32.0F, -1.0F, 20.0F, 2.0F, 2.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public static void m_112065_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay,
                                 ModelPart flag, Material material, boolean banner,
                                 List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {
        flag.m_104306_(poseStack, buffer.m_6299_(RenderType.m_110458_(material.atlasLocation())), packedLight,
                packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        RenderType patternType = RenderType.named(banner ? "banner_pattern" : "shield_pattern", material.atlasLocation());
        for (int i = 0; i < patterns.size(); i++) {
            flag.m_104306_(poseStack, buffer.m_6299_(patternType), packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
