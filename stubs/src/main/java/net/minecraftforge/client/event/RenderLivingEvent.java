// Stand-in for Forge 47: net.minecraftforge.client.event.RenderLivingEvent, only what the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** Around a living entity's renderer drawing it. */
public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    /**
     * Unlike Forge, this stub keeps no renderer or partial tick, and getEntity returns
     * LivingEntity rather than the type parameter T.
     */
    private final LivingEntity entity;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    protected RenderLivingEvent(LivingEntity entity, PoseStack poseStack, MultiBufferSource multiBufferSource,
                                int packedLight) {
        this.entity = entity;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public int getPackedLight() {
        return packedLight;
    }

    /** After the entity (model, layers and name tag) was drawn. */
    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Post(LivingEntity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
            super(entity, poseStack, multiBufferSource, packedLight);
        }
    }
}
