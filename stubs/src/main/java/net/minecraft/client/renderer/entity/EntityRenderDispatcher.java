// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRenderDispatcher, only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.DefaultRenderers;
import standin.Textures;

/** Finds each entity's renderer and draws the entity at its place relative to the camera. */
public class EntityRenderDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("EntityRenderDispatcher");
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Set<EntityType<?>> reportedMissing = new HashSet<>();
    private PlayerRenderer playerRenderer;
    private EntityRendererProvider.Context context;
    private Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    /**
     * Host: installs the renderers built from the registered providers; vanilla entity types get
     * default renderers (built with this context) when first drawn.
     */
    public void setRenderers(Map<EntityType<?>, EntityRenderer<?>> built, PlayerRenderer player,
                             EntityRendererProvider.Context context) {
        renderers.clear();
        renderers.putAll(built);
        playerRenderer = player;
        this.context = context;
    }

    /** Host: points the dispatcher at the frame's camera (used for name tags facing it). */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /** Squared distance from the camera to the entity (0 without a camera). */
    public double distanceToSqr(Entity entity) {
        if (camera == null) {
            return 0.0D;
        }
        return camera.m_90583_().m_82557_(entity.m_20182_());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer && playerRenderer != null) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        if (renderer == null && context != null && isVanilla(entity.m_6095_())) {
            renderer = DefaultRenderers.create(context, entity);
            renderers.put(entity.m_6095_(), renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    private static boolean isVanilla(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return id == null || "minecraft".equals(id.m_135827_());
    }

    /**
     * Draws the entity with its renderer at (x, y, z) from the pose origin (plus the renderer's
     * offset), checking that its texture exists. Returns false when the type has no renderer.
     */
    public <E extends Entity> boolean render(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            if (reportedMissing.add(entity.m_6095_())) {
                LOGGER.error("No entity renderer registered for {} ({}): the game could not draw it",
                        ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()), entity.getClass().getSimpleName());
            }
            return false;
        }
        Textures.check(renderer.m_5478_(entity), renderer.getClass().getSimpleName() + ".getTextureLocation");
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
        return true;
    }
}
