/*
 * Draws siege projectiles in one of two ways, chosen by their Kind. A moving projectile is first
 * turned toward its motion: ballista bolts along the model z axis and all other kinds along the y
 * axis. Round payload kinds become a spinning eight-faced solid, textured with a sprite from the
 * projectile's item model and built through renderTexturedOctahedron, triangle and vertex. The
 * remaining kinds are scaled and drawn as the projectile's item in the FIXED display context.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.entity.projectile.SiegeProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SiegeProjectileRenderer extends EntityRenderer<SiegeProjectileEntity> {
    /**
     * m_5478_ returns this for every projectile, while the visible surfaces come from the item
     * renderer and the sprite.
     */
    private static final ResourceLocation FALLBACK =
            new ResourceLocation("minecraft", "textures/block/oak_planks.png");

    private final ItemRenderer itemRenderer;

    public SiegeProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.f_114477_ = 0.18F;
    }

    @Override
    public void m_7392_(SiegeProjectileEntity entity, float entityYaw, float partialTick,
                         PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        Vec3 motion = entity.m_20184_();
        SiegeProjectileEntity.Kind kind = entity.getKind();
        // When m_82556_ of the motion is at most 1.0E-6, neither branch applies and the pose is
        // left unrotated.
        if (kind == SiegeProjectileEntity.Kind.BALLISTA && motion.m_82556_() > 1.0E-6) {
            Vec3 dir = motion.m_82541_();
            // rotationTo builds the rotation that carries +z onto the motion direction, so a
            // ballista model's z axis points along its flight.
            Quaternionf rot = new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F,
                    (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
            poseStack.m_252781_(rot);
        } else if (kind != SiegeProjectileEntity.Kind.BALLISTA && motion.m_82556_() > 1.0E-6) {
            Vec3 dir = motion.m_82541_();
            // Other kinds map +y onto the motion instead, so the octahedron's top tip and the
            // item's up axis lead the flight.
            Quaternionf rot = new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
                    (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
            poseStack.m_252781_(rot);
        }

        if (usesRoundPayloadModel(kind)) {
            TextureAtlasSprite sprite = itemRenderer
                    .m_174264_(entity.m_7846_(), entity.m_9236_(), null, entity.m_19879_())
                    .m_6160_();
            // This is the distance of the octahedron's tips from its centre: 0.34 for TNT_BALL,
            // 0.32 for INCENDIARY and 0.30 for every other kind.
            float radius = switch (kind) {
                case CANNON -> 0.30F;
                case TNT_BALL -> 0.34F;
                case INCENDIARY -> 0.32F;
                case BLOCK_BALL, TREBUCHET -> 0.30F;
                default -> 0.30F;
            };
            // The spin advances 12 degrees per tick, interpolated by partialTick, about the local
            // z axis after the flight alignment. At tick 30 with partialTick 0.5 the angle is 366
            // degrees.
            float rollDeg = (entity.f_19797_ + partialTick) * 12.0F;
            poseStack.m_252781_(new Quaternionf().rotateAxis((float) Math.toRadians(rollDeg), 0.0F, 0.0F, 1.0F));
            renderTexturedOctahedron(poseStack, buffer, packedLight, sprite, radius);
        } else {
            switch (kind) {
                // Only kinds outside usesRoundPayloadModel reach this switch. BALLISTA scales by
                // 1.55, MORTAR by 0.78 and any other kind by 0.88.
                case CANNON -> poseStack.m_85841_(0.62F, 0.62F, 0.62F);
                case BALLISTA -> poseStack.m_85841_(1.55F, 1.55F, 1.55F);
                case MORTAR -> poseStack.m_85841_(0.78F, 0.78F, 0.78F);
                default -> poseStack.m_85841_(0.88F, 0.88F, 0.88F);
            }

            itemRenderer.m_269128_(entity.m_7846_(), ItemDisplayContext.FIXED,
                    packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(),
                    entity.m_19879_());
        }

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static boolean usesRoundPayloadModel(SiegeProjectileEntity.Kind kind) {
        return kind == SiegeProjectileEntity.Kind.CANNON
                || kind == SiegeProjectileEntity.Kind.TNT_BALL
                || kind == SiegeProjectileEntity.Kind.INCENDIARY
                || kind == SiegeProjectileEntity.Kind.BLOCK_BALL
                || kind == SiegeProjectileEntity.Kind.TREBUCHET;
    }

    private static void renderTexturedOctahedron(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                                 TextureAtlasSprite sprite, float radius) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(sprite.m_247685_()));

        // The six tips sit at plus and minus radius on each axis, so a radius of 0.30 spans 0.60
        // along every axis.
        Vector3f top = new Vector3f(0.0F, radius, 0.0F);
        Vector3f bottom = new Vector3f(0.0F, -radius, 0.0F);
        Vector3f north = new Vector3f(0.0F, 0.0F, -radius);
        Vector3f south = new Vector3f(0.0F, 0.0F, radius);
        Vector3f east = new Vector3f(radius, 0.0F, 0.0F);
        Vector3f west = new Vector3f(-radius, 0.0F, 0.0F);

        // Each face maps to half of the sprite. Upper faces put their apex at (uMid, v0) and lower
        // faces at (uMid, v1), and both equator corners sit at vMid on the u0 and u1 edges.
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float uMid = (u0 + u1) * 0.5F;
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        float vMid = (v0 + v1) * 0.5F;

        triangle(consumer, matrix, normal, packedLight, top, north, east, uMid, v0, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, top, east, south, uMid, v0, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, top, south, west, uMid, v0, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, top, west, north, uMid, v0, u0, vMid, u1, vMid);

        // Lower faces list their equator corners in the opposite order from the upper faces, so
        // the cross product in triangle still points outward.
        triangle(consumer, matrix, normal, packedLight, bottom, east, north, uMid, v1, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, bottom, south, east, uMid, v1, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, bottom, west, south, uMid, v1, u0, vMid, u1, vMid);
        triangle(consumer, matrix, normal, packedLight, bottom, north, west, uMid, v1, u0, vMid, u1, vMid);
    }

    private static void triangle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int packedLight,
                                 Vector3f a, Vector3f b, Vector3f c,
                                 float au, float av, float bu, float bv, float cu, float cv) {
        Vector3f ab = new Vector3f(b).sub(a);
        Vector3f ac = new Vector3f(c).sub(a);
        // JOML cross writes its result into ac. For top, north and east with radius r, ab is (0,
        // -r, -r) and ac is (r, -r, 0), giving (r squared, r squared, -r squared). That normalizes
        // to (1, 1, -1) over root 3, pointing away from the centre, and all three vertices share
        // it.
        Vector3f n = ac.cross(ab).normalize();
        vertex(consumer, matrix, normal, packedLight, a, au, av, n);
        vertex(consumer, matrix, normal, packedLight, b, bu, bv, n);
        vertex(consumer, matrix, normal, packedLight, c, cu, cv, n);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, int packedLight,
                               Vector3f pos, float u, float v, Vector3f n) {
        // Every vertex gets 255 on all four m_6122_ channels, plus the sprite UV,
        // OverlayTexture.f_118083_, the packed light and the face normal passed with the normal
        // matrix.
        consumer.m_252986_(matrix, pos.x(), pos.y(), pos.z())
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, n.x(), n.y(), n.z())
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(SiegeProjectileEntity entity) {
        return FALLBACK;
    }
}
