// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ItemRenderer, only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import standin.Textures;

/**
 * Draws item stacks as a flat, two-sided item sprite (8 vertices) on the block atlas. A mod item's
 * model (models/item/path.json) and its layer0 texture are checked on the classpath.
 */
public class ItemRenderer {
    private static final RenderType ITEM = RenderType.named("item_entity_translucent_cull", TextureAtlas.f_118259_);
    private static final RenderType GLINT = RenderType.named("armor_entity_glint", null);

    /** The sprite the stack's item model uses, e.g. minecraft:item/iron_sword. */
    private static TextureAtlasSprite sprite(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) {
            id = new ResourceLocation("minecraft", "air");
        }
        return new TextureAtlasSprite(TextureAtlas.f_118259_, Textures.itemSprite(id));
    }

    /**
     * Level, entity and seed are ignored, and the model only hands back the item's sprite as its
     * particle sprite, while the game returns the item's baked model with its overrides applied.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        TextureAtlasSprite sprite = sprite(stack);
        return () -> sprite;
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Display context, level and seed are ignored, so every context draws the same unit quad,
        // while the game applies the model's display transform for the context and draws its baked
        // quads plus any glint.
        TextureAtlasSprite sprite = sprite(stack);
        VertexConsumer consumer = buffer.m_6299_(ITEM);
        PoseStack.Pose pose = poseStack.m_85850_();
        // The front face, then the back face (reversed winding, opposite normal).
        face(consumer, pose.m_252922_(), pose.m_252943_(), sprite, packedLight, packedOverlay, 0.5F, 1.0F);
        face(consumer, pose.m_252922_(), pose.m_252943_(), sprite, packedLight, packedOverlay, 0.4375F, -1.0F);
    }

    private static void face(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, TextureAtlasSprite sprite,
                             int light, int overlay, float z, float facing) {
        float[][] corners = facing > 0 ? new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}
                : new float[][] {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (float[] c : corners) {
            float u = c[0] == 0 ? sprite.m_118409_() : sprite.m_118410_();
            float v = c[1] == 0 ? sprite.m_118412_() : sprite.m_118411_();
            consumer.m_252986_(matrix, c[0] - 0.5F, c[1] - 0.5F, z - 0.5F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                    .m_86008_(overlay).m_85969_(light).m_252939_(normal, 0.0F, 0.0F, facing).m_5752_();
        }
    }

    /** The buffer for armour in this render type; with a glint, every vertex also goes to the glint buffer. */
    public static VertexConsumer m_115184_(MultiBufferSource buffer, RenderType type, boolean noEntity,
                                           boolean withGlint) {
        // The noEntity flag is ignored and the glint buffer is always armor_entity_glint, while
        // the game switches to the plain armour glint type when noEntity is true.
        VertexConsumer base = buffer.m_6299_(type);
        return withGlint ? new Both(buffer.m_6299_(GLINT), base) : base;
    }

    /** Sends each vertex element to two consumers. */
    private static final class Both implements VertexConsumer {
        private final VertexConsumer first;
        private final VertexConsumer second;

        Both(VertexConsumer first, VertexConsumer second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            first.m_252986_(matrix, x, y, z);
            second.m_252986_(matrix, x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            first.m_6122_(red, green, blue, alpha);
            second.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            first.m_7421_(u, v);
            second.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            first.m_86008_(overlay);
            second.m_86008_(overlay);
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int packedLight) {
            first.m_85969_(packedLight);
            second.m_85969_(packedLight);
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            first.m_252939_(normal, x, y, z);
            second.m_252939_(normal, x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            first.m_5752_();
            second.m_5752_();
        }
    }
}
