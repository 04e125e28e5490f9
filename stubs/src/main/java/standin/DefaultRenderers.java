// Stand-in host glue: renderers for vanilla entity types (the stand-in has no per-mob vanilla renderers).
package standin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vanilla living entities are drawn with a plain biped model and their held items (so the render
 * events fire for them as in the game); other vanilla entities draw only their name tag. The
 * texture named is minecraft:textures/entity/(type path).png.
 */
public final class DefaultRenderers {
    private DefaultRenderers() {
    }

    /** The default renderer for this (vanilla) entity. */
    public static EntityRenderer<? extends Entity> create(EntityRendererProvider.Context context, Entity entity) {
        return entity instanceof LivingEntity ? new Living(context) : new Plain(context);
    }

    private static ResourceLocation texture(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String path = id == null ? "unknown" : id.m_135815_();
        return new ResourceLocation("minecraft", "textures/entity/" + path + ".png");
    }

    /** A biped model with an item-in-hand layer. */
    public static final class Living extends LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> {
        Living(EntityRendererProvider.Context context) {
            super(context, new HumanoidModel<>(LayerDefinition.m_171565_(
                    HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F), 64, 64).bakeRoot()), 0.5F);
            m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        }

        @Override
        public ResourceLocation m_5478_(LivingEntity entity) {
            return texture(entity);
        }
    }

    /** Draws nothing but the name tag. */
    public static final class Plain extends EntityRenderer<Entity> {
        Plain(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(Entity entity) {
            return texture(entity);
        }
    }
}
