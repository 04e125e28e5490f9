// Stand-in for Minecraft 1.20.1: net.minecraft.client.Minecraft, only what the mod calls.
package net.minecraft.client;

import java.util.List;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.ClientFrame;
import standin.ClientLevel;
import standin.ClientHost;

/**
 * The client: player, level view, open screen, options, font and renderers. tick() runs one client
 * tick (ClientTickEvent START/END around mirroring the player, the crosshair target, the screen
 * tick and the interaction keys); renderFrame() renders one frame and keeps its record.
 */
public class Minecraft {
    private static final int FULL_BRIGHT = 15728880;
    private static final double ENTITY_RENDER_DISTANCE = 64.0D;
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public HitResult f_91077_;

    /**
     * The GUI-scaled size is fixed at 480 by 270, where the game reads its real window, so screens
     * here are always laid out for this size.
     */
    private final Window window = new Window(480, 270);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private ClientFrame lastFrame;

    private Minecraft() {
        entityModels.register(ModelLayers.f_171164_, LayerDefinition.m_171565_(
                HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        entityModels.register(ModelLayers.f_171165_, LayerDefinition.m_171565_(
                HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        entityModels.register(ModelLayers.f_171264_, BannerRenderer.createBodyLayer());
    }

    /**
     * The client is built on the first call here, while the game's instance is set when the real
     * client is constructed and is never built on demand.
     */
    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Unlike the game, the old screen gets no removed() call, no screen events are posted, and a
     * null screen stays null instead of becoming a title or death screen.
     */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public Window m_91268_() {
        return window;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void m_91118_(Entity entity) {
        cameraEntity = entity;
    }

    /** Host: what entity renderer providers are built with. */
    public EntityRendererProvider.Context rendererContext() {
        return new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer, itemInHandRenderer,
                entityModels, f_91062_);
    }

    /** Host: the client joins a world as this player, seeing this level. */
    public void joinWorld(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.connection = connection;
        this.cameraEntity = player;
        this.f_91077_ = null;
        this.f_91080_ = null;
        this.lastFrame = null;
    }

    /** Host: the world closed; all client world state goes. */
    public void leaveWorld() {
        this.f_91080_ = null;
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.connection = null;
        this.cameraEntity = null;
        this.f_91077_ = null;
        // The game keeps the camera view and the hidden-GUI option across disconnects, while this
        // stub puts both back to their defaults.
        f_91066_.m_92157_(CameraType.FIRST_PERSON);
        f_91066_.f_92062_ = false;
        for (KeyMapping mapping : f_91066_.keyMappings()) {
            mapping.reset();
        }
    }

    /** Host: one client tick. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) {
            f_91074_.mirrorServerPlayer();
            if (f_91066_.keyShift.m_90857_() != f_91074_.m_6144_()) {
                // The Shift key's press or release goes to the server (the player command packet).
                f_91074_.m_20260_(f_91066_.keyShift.m_90857_());
                // The flag is set directly on the server player within the same tick, where the
                // game's packet is handled on the server afterwards.
                f_91074_.serverPlayer().m_20260_(f_91066_.keyShift.m_90857_());
            }
            if (cameraEntity == null || cameraEntity.m_213877_()) {
                cameraEntity = f_91074_;
            }
            f_91077_ = f_91073_ == null ? null : ClientHost.pick(this, f_91074_);
        }
        if (f_91080_ instanceof AbstractContainerScreen<?> && f_91074_ != null && f_91074_.serverClosedMenu()) {
            // The server closed the container: the client closes the screen.
            f_91074_.closedByServer();
            m_91152_(null);
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91080_ == null && f_91074_ != null) {
            while (f_91066_.keyAttack.m_90859_()) {
                ClientHost.interactionKey(this, 0, f_91066_.keyAttack);
            }
            while (f_91066_.f_92095_.m_90859_()) {
                ClientHost.interactionKey(this, 1, f_91066_.f_92095_);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Host: the view point of the last frame rendered. */
    public Camera camera() {
        return camera;
    }

    /** Host: the last frame rendered, or null. */
    public ClientFrame lastFrame() {
        return lastFrame;
    }

    /** Host: renders one frame (screen, world entities, level stage and HUD overlay events). */
    public ClientFrame renderFrame() {
        // Every frame uses a partial tick of 1, where the game passes the fraction of the current
        // tick that has elapsed.
        float partialTick = 1.0F;
        ClientFrame frame = new ClientFrame();
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        buffers.clear();
        if (f_91073_ != null && f_91074_ != null) {
            renderLevel(frame, buffers, partialTick);
            if (!f_91066_.f_92062_) {
                GuiGraphics hud = new GuiGraphics(buffers);
                renderHotbar(hud);
                for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(hud, overlay.type()));
                }
                hud.m_280262_();
                frame.setHud(hud);
            }
        }
        if (f_91080_ != null) {
            GuiGraphics graphics = new GuiGraphics(buffers);
            f_91080_.m_88315_(graphics, ClientHost.mouseX(), ClientHost.mouseY(), partialTick);
            graphics.m_280262_();
            frame.setScreen(graphics);
        }
        buffers.endBatch();
        frame.finish(buffers.vertexCounts(), buffers.texts());
        frame.finishColors(buffers.textColors(), buffers.vertexColors());
        lastFrame = frame;
        return frame;
    }

    private void renderLevel(ClientFrame frame, MultiBufferSource.BufferSource buffers, float partialTick) {
        Entity viewer = cameraEntity == null ? f_91074_ : cameraEntity;
        CameraType type = f_91066_.m_92176_();
        camera.setup(viewer, !type.m_90612_(), type == CameraType.THIRD_PERSON_FRONT);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, camera.yRot(),
                camera.xRot());
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setRotation(angles.getYaw(), angles.getPitch());
        entityRenderDispatcher.prepare(camera);

        PoseStack pose = new PoseStack();
        Vec3 eye = camera.m_90583_();
        // Entities are chosen by a box reaching 64 blocks each way from the camera, not by the
        // game's frustum culling and per-entity render distances.
        AABB area = new AABB(eye.f_82479_ - ENTITY_RENDER_DISTANCE, eye.f_82480_ - ENTITY_RENDER_DISTANCE,
                eye.f_82481_ - ENTITY_RENDER_DISTANCE, eye.f_82479_ + ENTITY_RENDER_DISTANCE,
                eye.f_82480_ + ENTITY_RENDER_DISTANCE, eye.f_82481_ + ENTITY_RENDER_DISTANCE);
        List<Entity> nearby = f_91073_.m_6443_(Entity.class, area, entity -> !(entity instanceof ServerPlayer));
        for (Entity entity : nearby) {
            renderEntity(frame, entity, eye, pose, buffers, partialTick);
        }
        boolean firstPerson = type.m_90612_() && viewer == f_91074_;
        if (!firstPerson) {
            renderEntity(frame, f_91074_, eye, pose, buffers, partialTick);
        } else {
            renderHands(pose, buffers);
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                pose, camera));
        if (pose.depth() != 1) {
            throw new IllegalStateException("Rendering the level left entries on the pose stack");
        }
    }

    private void renderEntity(ClientFrame frame, Entity entity, Vec3 eye, PoseStack pose,
                              MultiBufferSource.BufferSource buffers, float partialTick) {
        Vec3 at = entity.m_20182_();
        // Every entity is drawn with full-bright light (FULL_BRIGHT), where the game looks up
        // block and sky light at the entity's position.
        boolean drawn = entityRenderDispatcher.render(entity, at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_,
                at.f_82481_ - eye.f_82481_, entity.m_146908_(), partialTick, pose, buffers, FULL_BRIGHT);
        if (drawn) {
            frame.addRenderedEntity(entity);
        }
        // The game makes no such check, but here a renderer that leaves a push unpopped fails the
        // frame at once, naming the entity.
        if (pose.depth() != 1) {
            throw new IllegalStateException("Renderer for " + entity + " left its pose stack unbalanced");
        }
    }

    private void renderHands(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? f_91074_.m_21205_() : f_91074_.m_21206_();
            if (hand == InteractionHand.OFF_HAND && stack.m_41619_()) {
                continue;
            }
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent())) {
                continue;
            }
            // An empty main hand still posts the event but draws nothing, where the game draws the
            // player's bare arm.
            if (!stack.m_41619_()) {
                itemInHandRenderer.renderItem(f_91074_, stack, hand == InteractionHand.MAIN_HAND
                                ? net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                : net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        hand == InteractionHand.OFF_HAND, pose, buffers, FULL_BRIGHT);
            }
        }
    }

    private void renderHotbar(GuiGraphics hud) {
        int x = window.m_85445_() / 2 - 91;
        int y = window.m_85446_() - 22;
        // The hotbar is a translucent fill plus the first nine inventory items, not the game's
        // textured bar and selection highlight.
        hud.m_280509_(x, y, x + 182, y + 22, 0x80000000);
        for (int slot = 0; slot < 9; slot++) {
            hud.m_280480_(f_91074_.m_150109_().m_8020_(slot), x + 3 + slot * 20, y + 3);
        }
    }
}
