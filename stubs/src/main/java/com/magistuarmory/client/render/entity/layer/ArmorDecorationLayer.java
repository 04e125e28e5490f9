// Stand-in for the magistuarmory mod: its armour decoration render layer, with the constructor and registerDecorations NortaVex calls by reflection.
package com.magistuarmory.client.render.entity.layer;

import com.magistuarmory.client.render.model.decoration.ArmorDecorationModelSet;
import com.magistuarmory.item.ArmorDecoration;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws, for each worn armour piece that carries a registered decoration, the parent's humanoid
 * model once more with the parent's texture (in the armour render type).
 */
public class ArmorDecorationLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;
    private final Set<String> decorations = new HashSet<>();

    public ArmorDecorationLayer(ArmorDecorationModelSet models, RenderLayerParent<T, M> parent,
                                EntityRendererProvider.Context context, ResourceLocation surcoat) {
        super(parent);
        this.parent = parent;
    }

    public void registerDecorations(List<Supplier<Item>> items, EntityRendererProvider.Context context) {
        for (Supplier<Item> item : items) {
            decorations.add(String.valueOf(ForgeRegistries.ITEMS.getKey(item.get())));
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armor = entity.m_6844_(slot);
            if (!armor.m_41619_() && decorations.contains(ArmorDecoration.decorationOf(armor))) {
                this.m_117386_().m_7695_(poseStack, buffer.m_6299_(RenderType.m_110431_(parent.m_5478_(entity))),
                        packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }
}
