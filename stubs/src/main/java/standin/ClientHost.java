// Stand-in host glue: client set-up (key mappings, model layers, renderers), world join/leave, and the player's GUI/key inputs.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client half of the host. Set-up (once per JVM, after the mods are loaded): {@link #setup}.
 * Per world: {@link #joinWorld} /
 * {@link #leaveWorld}. Each loop step: Minecraft.tick() then Minecraft.renderFrame(). Inputs:
 * keys, scrolling, clicks on widgets by label, typing, closing the screen.
 */
public final class ClientHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.ClientHost");
    private static double mouseX = -1.0D;
    private static double mouseY = -1.0D;
    private static boolean shiftDown;
    private static BiPredicate<Boolean, InteractionHand> interactionHandler;
    private static boolean setUp;

    private ClientHost() {
    }

    // ---- set-up ----

    /**
     * Once per JVM, after the mods are constructed (and after FMLClientSetupEvent): the mods' key
     * mappings are registered (RegisterKeyMappingsEvent), then the EntityRenderersEvent stages run
     * on the mod buses: layer definitions, renderer providers (each renderer is built right away
     * with the rendering context, baking its model layers), then AddLayers.
     */
    public static synchronized void setup() {
        if (setUp) {
            return;
        }
        setUp = true;
        Minecraft minecraft = Minecraft.m_91087_();
        ModLoader.postToModBuses(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        ModLoader.postToModBuses(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.m_167973_()));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        ModLoader.postToModBuses(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityRendererProvider.Context context = minecraft.rendererContext();
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        minecraft.m_91290_().setRenderers(renderers, new PlayerRenderer(context), context);
        ModLoader.postToModBuses(new EntityRenderersEvent.AddLayers(renderers, context));
        LOGGER.info("Client set up: {} key mappings, {} entity renderers",
                minecraft.f_91066_.keyMappings().size(), renderers.size());
    }

    /** What the game does when the attack (true) or use (false) key fires and nothing cancels it. */
    public static void setInteractionHandler(BiPredicate<Boolean, InteractionHand> handler) {
        interactionHandler = handler;
    }

    // ---- world ----

    /** The client joins (set up first if not yet): a LocalPlayer mirroring the server player, in the client level view. */
    public static LocalPlayer joinWorld(ClientLevel clientLevel, ServerPlayer serverPlayer) {
        setup();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = new LocalPlayer(clientLevel, serverPlayer);
        minecraft.joinWorld(clientLevel, player, new ClientPacketListener(serverPlayer));
        player.mirrorServerPlayer();
        mouseX = -1.0D;
        mouseY = -1.0D;
        shiftDown = false;
        return player;
    }

    /** The client leaves the world; one client tick follows (as on the title screen) so mods drop their world state. */
    public static void leaveWorld() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.leaveWorld();
        minecraft.tick();
    }

    // ---- per tick (called by Minecraft) ----

    /** The crosshair target: the nearest entity or block within reach along the player's view. */
    public static HitResult pick(Minecraft minecraft, LocalPlayer player) {
        double reach = 4.5D;
        HitResult block = player.m_19907_(reach, 1.0F, false);
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(reach));
        double limit = block.m_6662_() == HitResult.Type.MISS ? reach * reach : block.m_82450_().m_82557_(eye);
        AABB search = player.m_20191_().m_82369_(player.m_20154_().m_82490_(reach)).m_82400_(1.0D);
        EntityHitResult entity = ProjectileUtil.m_37287_(player, eye, end, search,
                target -> !(target instanceof ServerPlayer) && target.m_6087_(), limit);
        return entity != null ? entity : block;
    }

    /** The attack (button 0) or use (button 1) key clicked in the world. */
    public static void interactionKey(Minecraft minecraft, int button, KeyMapping key) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        if (interactionHandler != null) {
            interactionHandler.test(button == 0, hand);
        }
    }

    /**
     * A slot click on a container screen goes to the player's open menu on the server (PICKUP, or
     * QUICK_MOVE with Shift held), which then pushes its slots to the client menu.
     */
    public static void slotClicked(AbstractContainerMenu clientMenu, int slotIndex, int button) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ServerPlayer server = minecraft.f_91074_.serverPlayer();
        AbstractContainerMenu menu = server.f_36096_;
        if (menu == null || slotIndex < 0 || slotIndex >= menu.f_38839_.size()) {
            LOGGER.warn("Slot click {} has no matching slot in the server menu {}", slotIndex, menu);
            return;
        }
        menu.clicked(slotIndex, button, shiftDown ? ClickType.QUICK_MOVE : ClickType.PICKUP, server);
        menu.m_38946_();
        minecraft.f_91074_.mirrorServerPlayer();
    }

    public static int mouseX() {
        return (int) mouseX;
    }

    public static int mouseY() {
        return (int) mouseY;
    }

    // ---- inputs ----

    /**
     * Presses a registered key mapping by name (e.g. "key.nortavex.group_management"): with a screen
     * open the screen gets the key; otherwise the mapping goes down and counts a click. Then
     * InputEvent.Key (action 1) is posted, as the game does for every keyboard key.
     */
    public static void pressKey(String name) {
        KeyMapping mapping = requireKey(name);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null && mapping.type() != com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
            minecraft.f_91080_.m_7933_(mapping.key(), 0, 0);
        } else {
            mapping.setDown(true);
        }
        if (mapping.type() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(mapping.key(), 0, 1));
        }
    }

    /** Releases a key mapping (InputEvent.Key action 0 for keyboard keys). */
    public static void releaseKey(String name) {
        KeyMapping mapping = requireKey(name);
        mapping.setDown(false);
        if (mapping.type() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(mapping.key(), 0, 0));
        }
    }

    private static KeyMapping requireKey(String name) {
        KeyMapping mapping = Minecraft.m_91087_().f_91066_.keyMapping(name);
        if (mapping == null) {
            throw new IllegalArgumentException("No registered key mapping " + name);
        }
        return mapping;
    }

    /** A raw keyboard key (GLFW key code): to the open screen, then InputEvent.Key press and release. */
    public static void typeKeyCode(int keyCode) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7933_(keyCode, 0, 0);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, 1));
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, 0));
    }

    /**
     * Turns the mouse wheel. With a screen open the screen gets it; otherwise
     * InputEvent.MouseScrollingEvent is posted and, unless a listener cancels it, the hotbar
     * selection moves (up = previous slot). Returns true when the event was cancelled.
     */
    public static boolean scroll(double delta) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_6050_(mouseX, mouseY, delta);
            return false;
        }
        if (minecraft.f_91074_ == null) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) {
            return true;
        }
        if (delta != 0.0D) {
            Inventory inventory = minecraft.f_91074_.serverPlayer().m_150109_();
            inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - (int) Math.signum(delta), 9);
            minecraft.f_91074_.mirrorServerPlayer();
        }
        return false;
    }

    /** Moves the mouse (screens render hover state and scroll at the mouse position). */
    public static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Holds or releases Shift (for shift-clicks). */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** Clicks (press and release) at a screen position with the given mouse button. */
    public static boolean clickAt(double x, double y, int button) {
        Screen screen = requireScreen();
        mouseX = x;
        mouseY = y;
        boolean handled = screen.m_6375_(x, y, button);
        Screen now = Minecraft.m_91087_().f_91080_;
        if (now != null) {
            now.m_6348_(x, y, button);
        }
        return handled;
    }

    /** Clicks a slot of the open container screen (by its menu index), Shift held or not. */
    public static boolean clickSlot(int slotIndex, boolean shift) {
        if (!(requireScreen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen)) {
            throw new IllegalStateException("The open screen has no slots");
        }
        double[] at = screen.slotCentre(screen.menu().f_38839_.get(slotIndex));
        boolean wasShift = shiftDown;
        shiftDown = shift;
        try {
            return clickAt(at[0], at[1], 0);
        } finally {
            shiftDown = wasShift;
        }
    }

    /** The visible widget on the open screen whose label (message) is this text. */
    public static AbstractWidget findWidget(String label) {
        Screen screen = requireScreen();
        AbstractWidget found = null;
        for (AbstractWidget widget : screen.children()) {
            if (widget.f_93624_ && widget.m_6035_() != null && label.equals(widget.m_6035_().getString())) {
                if (found != null) {
                    LOGGER.warn("Several widgets labelled '{}' on {}; using the first", label, screen.getClass().getSimpleName());
                    break;
                }
                found = widget;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No visible widget labelled '" + label + "' on "
                    + screen.getClass().getSimpleName() + "; widgets: " + labels(screen));
        }
        return found;
    }

    /** Clicks the widget with this label at its centre; false when it did not take the click (inactive). */
    public static boolean clickWidget(String label) {
        float[] drawn = drawnLabel(label);
        if (drawn != null) {
            return clickAt(drawn[0], drawn[1], 0);
        }
        AbstractWidget widget = findWidget(label);
        float[] at = shownCenter(widget);
        return clickAt(at[0], at[1], 0);
    }

    /**
     * A button drawn without a message of its own, whose label the screen paints over it: where the
     * player sees that label in a fresh frame (a label cut short, "Fire at...", matches by its start,
     * when no text matches it whole). Null when a widget carries the label itself.
     */
    private static float[] drawnLabel(String label) {
        for (AbstractWidget widget : requireScreen().children()) {
            if (widget.f_93624_ && widget.m_6035_() != null && label.equals(widget.m_6035_().getString())) {
                return null;
            }
        }
        float[] cutMatch = null;
        for (net.minecraft.client.gui.GuiGraphics.DrawnText text : Minecraft.m_91087_().renderFrame().screen().texts()) {
            String shown = text.text();
            boolean cut = shown.length() > 3 && shown.endsWith("...") && label.startsWith(shown.substring(0, shown.length() - 3));
            if (!text.clipped() && shown.equals(label)) {
                return new float[] {text.x() + 1.0F, text.y() + 1.0F};
            }
            if (!text.clipped() && cut && cutMatch == null) {
                cutMatch = new float[] {text.x() + 1.0F, text.y() + 1.0F};
            }
        }
        return cutMatch;
    }

    /** Where the player sees the widget's centre: as last drawn (a frame is drawn first if it never was). */
    private static float[] shownCenter(AbstractWidget widget) {
        if (widget.shownCenter() == null) {
            Minecraft.m_91087_().renderFrame();
        }
        return widget.shownCenter() != null ? widget.shownCenter()
                : new float[] {widget.m_252754_() + widget.m_5711_() / 2.0F, widget.m_252907_() + widget.m_93694_() / 2.0F};
    }

    /** Clicks an edit box (by its message, or the first one when null) and types the text into it. */
    public static EditBox typeInto(String boxLabel, String text) {
        Screen screen = requireScreen();
        EditBox box = null;
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof EditBox edit && widget.f_93624_
                    && (boxLabel == null || (edit.m_6035_() != null && boxLabel.equals(edit.m_6035_().getString())))) {
                box = edit;
                break;
            }
        }
        if (box == null) {
            throw new IllegalArgumentException("No edit box '" + boxLabel + "' on " + screen.getClass().getSimpleName());
        }
        float[] at = shownCenter(box);
        clickAt(at[0], at[1], 0);
        // As from a keyboard: each character's key is pressed (letters and digits have their
        // upper-case code as key code), then the character is typed.
        for (char c : text.toCharArray()) {
            Screen current = Minecraft.m_91087_().f_91080_;
            if (current != null && c < 128) {
                current.m_7933_(Character.toUpperCase(c), 0, 0);
            }
            current = Minecraft.m_91087_().f_91080_;
            if (current != null) {
                current.m_5534_(c, 0);
            }
        }
        return box;
    }

    /** Closes the open screen as Escape does. */
    public static void closeScreen() {
        Screen screen = requireScreen();
        if (screen.shouldCloseOnEsc()) {
            screen.m_7933_(256, 0, 0);
        } else {
            screen.m_7379_();
        }
    }

    private static Screen requireScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    private static String labels(Screen screen) {
        StringBuilder out = new StringBuilder("[");
        for (AbstractWidget widget : screen.children()) {
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(widget.m_6035_() == null ? "?" : widget.m_6035_().getString());
            if (!widget.f_93624_) {
                out.append("(hidden)");
            }
        }
        return out.append(']').toString();
    }
}
