/*
 * Adds armor decorations from the magistuarmory mod's renderer to recruits without compiling
 * against that mod. create checks that the mod is loaded, and createNative finds its classes by
 * name, wraps its layer around a plain humanoid model and registers every matching item. On each
 * render the recruit model's state and armor pose are copied onto that humanoid model before the
 * wrapped layer draws, so the foreign layer reads only the pose model.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortavex.NortaVex;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.entity.RecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

final class RecruitArmorDecorationLayer extends RenderLayer<RecruitEntity, RecruitModel> {

   /**
    * This model is shared with the bridge parent, and its pose is rewritten on every render call
    * before the decorations read it.
    */
   private final HumanoidModel<RecruitEntity> poseModel;
   private final RenderLayer<RecruitEntity, HumanoidModel<RecruitEntity>> decorations;

   RecruitArmorDecorationLayer(RenderLayerParent<RecruitEntity, RecruitModel> parent, HumanoidModel<RecruitEntity> poseModel, RenderLayer<RecruitEntity, HumanoidModel<RecruitEntity>> decorations) {
      super(parent);
      this.poseModel = poseModel;
      this.decorations = decorations;
   }

   /**
    * Returns null when the mod is missing or any reflective step fails, so the caller must check
    * before adding the layer. Linkage errors and runtime exceptions are caught as well, and each
    * failure is logged as a warning while rendering goes on without decorations.
    */
   @Nullable
   static RecruitArmorDecorationLayer create(RenderLayerParent<RecruitEntity, RecruitModel> parent, EntityRendererProvider.Context context) {
      if (!ModList.get().isLoaded("magistuarmory")) {
         return null;
      } else {
         try {
            return createNative(parent, context, ForgeRegistries.ITEMS.getValues());
         } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            NortaVex.LOGGER.warn("[RecruitArmor] Unable to enable Epic Knights armor decorations.", failure);
            return null;
         }
      }
   }

   static RecruitArmorDecorationLayer createNative(RenderLayerParent<RecruitEntity, RecruitModel> parent, EntityRendererProvider.Context context, Iterable<Item> items) throws ReflectiveOperationException {
      Class<?> decorationItem = Class.forName("com.magistuarmory.item.ArmorDecoration");
      Class<?> modelSetType = Class.forName("com.magistuarmory.client.render.model.decoration.ArmorDecorationModelSet");
      Class<?> layerType = Class.forName("com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer");
      // The model is built from the same ModelLayers.f_171164_ layer the armor layer uses for its
      // inner model, and it is kept apart from the recruit model.
      HumanoidModel poseModel = new HumanoidModel(context.m_174023_(ModelLayers.f_171164_));
      // Exposes a plain humanoid model to the Epic Knights layer while textures still come from the recruit renderer.
      RenderLayerParent bridge = new RenderLayerParent<RecruitEntity, HumanoidModel<RecruitEntity>>() {
         @Override
         public HumanoidModel<RecruitEntity> m_7200_() {
            return poseModel;
         }

         @Override
         public ResourceLocation m_5478_(RecruitEntity recruit) {
            return parent.m_5478_(recruit);
         }
      };
      // The constructor lookup must match (model set, RenderLayerParent, Context,
      // ResourceLocation) exactly. The model set comes from its public no-arg constructor, and the
      // fixed location is magistuarmory:surcoat.
      Object nativeLayer = layerType.getConstructor(modelSetType, RenderLayerParent.class, EntityRendererProvider.Context.class, ResourceLocation.class).newInstance(modelSetType.getConstructor().newInstance(), bridge, context, new ResourceLocation("magistuarmory", "surcoat"));
      List<Supplier<Item>> registered = new ArrayList<>();

      // Every item that is an instance of the decoration class is wrapped in a supplier that
      // returns that same item. If nothing matches, the empty list is still registered.
      for (Item item : items) {
         if (decorationItem.isInstance(item)) {
            registered.add(() -> item);
         }
      }

      layerType.getMethod("registerDecorations", List.class, EntityRendererProvider.Context.class).invoke(nativeLayer, registered, context);
      // If the instance is not a RenderLayer, this cast throws ClassCastException, which create
      // catches like any other RuntimeException.
      RenderLayer typedLayer = (RenderLayer<RecruitEntity, HumanoidModel<RecruitEntity>>)nativeLayer;
      NortaVex.LOGGER.info("[RecruitArmor] Enabled Epic Knights decorations ({} registered items).", new Object[]{registered.size()});
      return new RecruitArmorDecorationLayer(parent, poseModel, typedLayer);
   }

   @Override
   public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, RecruitEntity recruit, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      // Order matters here. m_102624_ from the parent model runs first, then f_102610_, f_102817_
      // (taken from recruit.m_6047_()) and m_8009_(true) are set. copyArmorPoseTo runs last, so
      // its pose is the one the decoration layer reads.
      this.m_117386_().m_102624_(this.poseModel);
      this.poseModel.f_102610_ = false;
      this.poseModel.f_102817_ = recruit.m_6047_();
      this.poseModel.m_8009_(true);
      this.m_117386_().copyArmorPoseTo(this.poseModel);
      this.decorations.m_6494_(poseStack, buffer, packedLight, recruit, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
   }
}
