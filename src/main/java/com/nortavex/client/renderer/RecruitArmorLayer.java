/*
 * Draws vanilla-style armor on recruits. For each of the chest, legs, feet and head slots that
 * holds an ArmorItem, a humanoid model is posed from the recruit model and narrowed to that slot's
 * parts. Forge's armor model hook may swap that model, and it is rendered with a texture path
 * built from the armor material and passed through Forge's texture hook. Dyeable armor is drawn
 * twice, first tinted and then with its overlay texture.
 */
package com.nortavex.client.renderer;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.entity.RecruitEntity;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public final class RecruitArmorLayer extends RenderLayer<RecruitEntity, RecruitModel> {

   /**
    * The map is static, so every instance shares it, and it is never cleared. It is keyed by the
    * final path after the Forge hook, so each distinct path creates its location once.
    */
   private static final Map<String, ResourceLocation> ARMOR_LOCATION_CACHE = Maps.newHashMap();
   private final HumanoidModel<RecruitEntity> innerModel;
   private final HumanoidModel<RecruitEntity> outerModel;

   public RecruitArmorLayer(RenderLayerParent<RecruitEntity, RecruitModel> parent, EntityRendererProvider.Context context) {
      super(parent);
      // Legs use the inner model and the other slots use the outer one, matching the texture layer
      // numbers in getArmorResource: 2 for legs and 1 otherwise.
      this.innerModel = new HumanoidModel(context.m_174023_(ModelLayers.f_171164_));
      this.outerModel = new HumanoidModel(context.m_174023_(ModelLayers.f_171165_));
   }

   public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, RecruitEntity recruit, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      this.renderArmorPiece(poseStack, buffer, packedLight, recruit, EquipmentSlot.CHEST, this.outerModel);
      this.renderArmorPiece(poseStack, buffer, packedLight, recruit, EquipmentSlot.LEGS, this.innerModel);
      this.renderArmorPiece(poseStack, buffer, packedLight, recruit, EquipmentSlot.FEET, this.outerModel);
      this.renderArmorPiece(poseStack, buffer, packedLight, recruit, EquipmentSlot.HEAD, this.outerModel);
   }

   private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffer, int packedLight, RecruitEntity recruit, EquipmentSlot slot, HumanoidModel<RecruitEntity> baseModel) {
      ItemStack stack = recruit.m_6844_(slot);
      // Any stack whose item is not an ArmorItem is skipped, so nothing is drawn for that slot.
      if (stack.m_41720_() instanceof ArmorItem armor) {
         Model armorModel = armorModelFor(this.m_117386_(), baseModel, slot, model -> ForgeHooksClient.getArmorModel(recruit, stack, slot, model));
         boolean foil = stack.m_41790_();
         poseStack.m_85836_();
         if (armor instanceof DyeableLeatherItem) {
            int color = ((DyeableLeatherItem)armor).m_41121_(stack);
            // The packed color is split into 0–1 channels; for example, 0x3366CC gives red 51/255
            // = 0.2, green 102/255 = 0.4 and blue 204/255 = 0.8.
            float red = (float)(color >> 16 & 255) / 255.0F;
            float green = (float)(color >> 8 & 255) / 255.0F;
            float blue = (float)(color & 255) / 255.0F;
            renderModel(poseStack, buffer, packedLight, foil, armorModel, red, green, blue, this.getArmorResource(recruit, stack, slot, null));
            // The overlay pass is untinted and passes false for foil, so the stack's foil flag
            // reaches only the tinted pass.
            renderModel(poseStack, buffer, packedLight, false, armorModel, 1.0F, 1.0F, 1.0F, this.getArmorResource(recruit, stack, slot, "overlay"));
         } else {
            renderModel(poseStack, buffer, packedLight, foil, armorModel, 1.0F, 1.0F, 1.0F, this.getArmorResource(recruit, stack, slot, null));
         }

         poseStack.m_85849_();
      }
   }

   private static void prepareAdultArmorModel(HumanoidModel<?> model) {
      model.f_102610_ = false;
   }

   /**
    * The steps run in a fixed order: copy the parent state, clear f_102610_, copy the armor pose,
    * then set slot visibility, all before the hook sees the model. The hook may return a different
    * model, so a returned HumanoidModel has f_102610_ cleared again.
    */
   static Model armorModelFor(RecruitModel parent, HumanoidModel<RecruitEntity> baseModel, EquipmentSlot slot, Function<HumanoidModel<RecruitEntity>, Model> armorHook) {
      parent.m_102624_(baseModel);
      prepareAdultArmorModel(baseModel);
      parent.copyArmorPoseTo(baseModel);
      setPartVisibility(baseModel, slot);
      Model result = armorHook.apply(baseModel);
      if (result instanceof HumanoidModel) {
         prepareAdultArmorModel((HumanoidModel)result);
      }

      return result;
   }

   private static void setPartVisibility(HumanoidModel<RecruitEntity> model, EquipmentSlot slot) {
      // m_8009_(false) hides every part first, and then only the slot's parts are turned back on.
      // CHEST and LEGS both enable f_102810_, and FEET enables the same two other parts as LEGS. A
      // slot with no case leaves every part hidden.
      model.m_8009_(false);
      switch (slot) {
         case HEAD:
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
            break;
         case CHEST:
            model.f_102810_.f_104207_ = true;
            model.f_102811_.f_104207_ = true;
            model.f_102812_.f_104207_ = true;
            break;
         case LEGS:
            model.f_102810_.f_104207_ = true;
            model.f_102813_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
            break;
         case FEET:
            model.f_102813_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
            break;
      }
   }

   private static void renderModel(PoseStack poseStack, MultiBufferSource buffer, int packedLight, boolean foil, Model model, float red, float green, float blue, ResourceLocation armorTexture) {
      // The render type comes from the texture through RenderType.m_110431_, and foil is passed on
      // to ItemRenderer.m_115184_ unchanged.
      VertexConsumer consumer = ItemRenderer.m_115184_(buffer, RenderType.m_110431_(armorTexture), false, foil);
      model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, red, green, blue, 1.0F);
   }

   private static ResourceLocation getArmorResource(RecruitEntity entity, ItemStack stack, EquipmentSlot slot, @Nullable String type) {
      ArmorItem item = (ArmorItem)stack.m_41720_();
      String texture = item.m_40401_().m_6082_();
      String domain = "minecraft";
      // 58 is the ':' character. A name like examplemod:steel splits into domain examplemod and
      // texture steel; a name without a colon keeps the minecraft domain.
      int separator = texture.indexOf(58);
      if (separator != -1) {
         domain = texture.substring(0, separator);
         texture = texture.substring(separator + 1);
      }

      int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
      // For example, domain examplemod, texture steel, the LEGS slot and type overlay give
      // examplemod:textures/models/armor/steel_layer_2_overlay.png; with a null type the suffix is
      // empty.
      String path = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png", domain, texture, layer, type == null ? "" : String.format(Locale.ROOT, "_%s", type));
      // Forge may replace the path here. The cache lookup comes after this call, so a replaced
      // path gets its own entry.
      path = ForgeHooksClient.getArmorTexture(entity, stack, path, slot, type);
      ResourceLocation cached = ARMOR_LOCATION_CACHE.get(path);
      if (cached == null) {
         cached = new ResourceLocation(path);
         ARMOR_LOCATION_CACHE.put(path, cached);
      }

      return cached;
   }
}
