// Stand-in host glue: the host (world folder, server start/stop, login, the game loop, the player's inputs).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host: loads the mod (once per process), opens a world folder with the integrated server and
 * its overworld, logs one operator player in, and runs the game loop: server tick, packet
 * delivery, client tick, frame. Tests and the start drive it with the player's inputs below.
 */
public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.host");
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));

    private static Host current;

    private final Path worldDir;
    private MinecraftServer server;
    private ServerPlayer player;
    private ClientLevel clientLevel;
    private LocalPlayer localPlayer;
    private final List<ServerPlayer> otherPlayers = new java.util.ArrayList<>();
    private boolean running;
    private int permissionLevel = 4;

    private Host(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath();
    }

    /** Opens (or reloads) the world in this folder: loads the mod, starts the server, logs the player in. */
    public static Host open(Path worldDir) {
        if (current != null && current.running) {
            current.stop();
        }
        Host host = new Host(worldDir);
        host.start();
        current = host;
        return host;
    }

    private void start() {
        Seeds.reset();
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModLoader.setGameDir(worldDir.getParent() != null ? worldDir.getParent() : worldDir);
        ModLoader.loadClient();
        ClientHost.setInteractionHandler(this::interactionKeyFired);
        LOGGER.info("Opening world {}", worldDir);
        server = new MinecraftServer(worldDir.toFile());
        server.setOperatorLevel(PLAYER_UUID, permissionLevel);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().m_82094_()));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ModLoader.loadServerConfigs(worldDir);
        server.loadLevel();
        for (ServerLevel level : server.m_129785_()) {
            ForgeChunkManager.validateTickets(level);
        }
        running = true;
        logIn();
    }

    private void logIn() {
        ServerLevel level = server.m_129783_();
        player = new ServerPlayer(server, level, new GameProfile(PLAYER_UUID, PLAYER_NAME));
        player.m_7678_(0.5D, LevelStore.SURFACE_Y + 1, 0.5D, 0.0F, 0.0F);
        server.m_6846_().placeNewPlayer(player);
        HostNetwork.connect(player);
        clientLevel = new ClientLevel(level);
        localPlayer = ClientHost.joinWorld(clientLevel, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        LOGGER.info("{} joined the game", PLAYER_NAME);
    }

    /**
     * Another player logs in (it has no client of its own): it joins the overworld beside the
     * host's player, on the server's player list, and PlayerLoggedInEvent is posted for it.
     */
    public ServerPlayer logInOther(String name) {
        requireRunning();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer other = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        other.m_7678_(2.5D, LevelStore.SURFACE_Y + 1, 0.5D, 0.0F, 0.0F);
        server.m_6846_().placeNewPlayer(other);
        otherPlayers.add(other);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
        LOGGER.info("{} joined the game", name);
        return other;
    }

    /** Another player logs out: PlayerLoggedOutEvent, then it is saved and leaves the world. */
    public void logOut(ServerPlayer other) {
        if (!otherPlayers.remove(other)) {
            throw new IllegalArgumentException(other.m_36316_().getName() + " is not logged in as another player");
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other));
        server.m_6846_().remove(other);
    }

    // ---- the loop ----

    /** One game tick: server tick, packet delivery, client tick, one frame. */
    public void tick() {
        requireRunning();
        server.tickServer();
        HostNetwork.deliverAll();
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.tick();
        minecraft.renderFrame();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    // ---- save, reload, stop ----

    /** Saves and closes the world, then opens it again from its folder. */
    public void reload() {
        stop();
        start();
        current = this;
    }

    /** Logs the player out, saves, unloads the level and stops the server (ServerStoppedEvent). */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (ServerPlayer other : List.copyOf(otherPlayers)) {
            logOut(other);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        HostNetwork.disconnect(player);
        ClientHost.leaveWorld();
        server.stop();
        ServerLifecycleHooks.handleServerStopped(server);
        ModLoader.unloadServerConfigs();
        HostNetwork.reset();
        LOGGER.info("Closed world {}", worldDir);
    }

    private void requireRunning() {
        if (!running) {
            throw new IllegalStateException("The world is not open");
        }
    }

    // ---- what the host holds ----

    public Path worldDir() {
        return worldDir;
    }

    public boolean isRunning() {
        return running;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return Minecraft.m_91087_();
    }

    public LocalPlayer localPlayer() {
        return localPlayer;
    }

    public ClientLevel clientLevel() {
        return clientLevel;
    }

    /** Everything the player received (chat and action bar). */
    public List<PlayerMessages.Message> messages() {
        return PlayerMessages.all();
    }

    // ---- the player's inputs ----

    /** Runs a chat command ("/spawnrec" or "spawnrec") as the player; failures go to the player's chat. */
    public int command(String line) {
        requireRunning();
        String text = line.startsWith("/") ? line.substring(1) : line;
        try {
            return server.getCommands().m_82094_().execute(text, new CommandSourceStack(player, server.operatorLevel(PLAYER_UUID)));
        } catch (CommandSyntaxException e) {
            player.m_5661_(Component.m_237113_(e.getMessage()), false);
            return 0;
        }
    }

    /** Sets the player's operator level (4 by default; 0: not an operator), as /op and /deop do. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
        server.setOperatorLevel(PLAYER_UUID, level);
    }

    /** Says a line in chat: every player gets "<name> text". */
    public void chat(String text) {
        requireRunning();
        Component line = Component.m_237113_("<" + PLAYER_NAME + "> " + text);
        for (ServerPlayer each : List.copyOf(server.m_6846_().m_11314_())) {
            each.m_5661_(line, false);
        }
    }

    /** Right-clicks an entity (main hand, then off hand), sneaking or not. */
    public InteractionResult interact(Entity target, boolean sneaking) {
        requireRunning();
        setSneaking(sneaking);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                if (interactionKeyCanceled(false, hand)) {
                    return InteractionResult.PASS;
                }
                InteractionResult result = interactOnBothSides(target, hand);
                if (result.consumesAction()) {
                    return result;
                }
            }
            return InteractionResult.PASS;
        } finally {
            setSneaking(false);
        }
    }

    public InteractionResult interact(Entity target) {
        return interact(target, false);
    }

    private InteractionResult interactOnBothSides(Entity target, InteractionHand hand) {
        // The client posts the interact event with its own player (its level is the client view)...
        PlayerInteractEvent.EntityInteract clientEvent = new PlayerInteractEvent.EntityInteract(localPlayer, hand, target);
        MinecraftForge.EVENT_BUS.post(clientEvent);
        // ...then the server does, and runs the entity's interaction when nobody canceled it.
        PlayerInteractEvent.EntityInteract serverEvent = new PlayerInteractEvent.EntityInteract(player, hand, target);
        if (MinecraftForge.EVENT_BUS.post(serverEvent)) {
            return serverEvent.getCancellationResult();
        }
        InteractionResult result = player.m_36157_(target, hand);
        if (result.consumesAction()) {
            player.m_6674_(hand);
        }
        return result;
    }

    /** Uses the held item (main hand, then off hand) on a face of a block. */
    public InteractionResult useItemOn(BlockPos pos, Direction face, boolean sneaking) {
        requireRunning();
        setSneaking(sneaking);
        try {
            Vec3 hit = Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5D, face.m_122430_() * 0.5D, face.m_122431_() * 0.5D);
            BlockHitResult hitResult = new BlockHitResult(hit, face, pos);
            for (InteractionHand hand : InteractionHand.values()) {
                if (interactionKeyCanceled(false, hand)) {
                    return InteractionResult.PASS;
                }
                InteractionResult result = useOn(hand, hitResult);
                if (result.consumesAction()) {
                    player.m_6674_(hand);
                    return result;
                }
            }
            return InteractionResult.PASS;
        } finally {
            setSneaking(false);
        }
    }

    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        return useItemOn(pos, face, false);
    }

    /**
     * The held item's useOn, as Forge runs it for a player: blocks the use placed (at the face or
     * in the clicked block) post EntityPlaceEvent; when a listener cancels it, the blocks and the
     * stack are put back.
     */
    private InteractionResult useOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        ServerLevel level = level();
        ItemStack before = stack.m_41777_();
        List<BlockSnapshot> snapshots = List.of(
                BlockSnapshot.create(level.m_46472_(), level, hit.m_82425_()),
                BlockSnapshot.create(level.m_46472_(), level, hit.m_82425_().m_121945_(hit.m_82434_())));
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
        for (BlockSnapshot snapshot : snapshots) {
            if (snapshot.getCurrentBlock() != snapshot.getReplacedBlock()
                    && ForgeEventFactory.onBlockPlace(player, snapshot, hit.m_82434_())) {
                for (BlockSnapshot undo : snapshots) {
                    if (undo.getCurrentBlock() != undo.getReplacedBlock()) {
                        undo.restore(true, false);
                    }
                }
                player.m_21008_(hand, before);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }

    /** Attacks an entity with the main hand. */
    public void attack(Entity target) {
        requireRunning();
        if (interactionKeyCanceled(true, InteractionHand.MAIN_HAND)) {
            return;
        }
        player.m_5706_(target);
        player.m_6674_(InteractionHand.MAIN_HAND);
    }

    /** Breaks a block as the player (BlockEvent.BreakEvent first; canceled keeps the block). Returns whether it broke. */
    public boolean breakBlock(BlockPos pos) {
        requireRunning();
        if (interactionKeyCanceled(true, InteractionHand.MAIN_HAND)) {
            return false;
        }
        ServerLevel level = level();
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player))) {
            return false;
        }
        return level.m_46953_(pos, !player.m_7500_(), player);
    }

    /** Presses a key mapping by name ("key.nortavex.group_management", "key.use", ...). */
    public void pressKey(String name) {
        ClientHost.pressKey(name);
    }

    public void releaseKey(String name) {
        ClientHost.releaseKey(name);
    }

    /** Presses a key, runs one tick (the client sees the click), and releases it. */
    public void tapKey(String name) {
        ClientHost.pressKey(name);
        tick();
        ClientHost.releaseKey(name);
    }

    /** Turns the mouse wheel; true when a listener canceled the scroll. */
    public boolean scroll(double delta) {
        return ClientHost.scroll(delta);
    }

    /** Clicks the widget with this label on the open screen. */
    public boolean clickWidget(String label) {
        return ClientHost.clickWidget(label);
    }

    /** Types into an edit box of the open screen (by its label; null: the first box). */
    public void typeInto(String boxLabel, String text) {
        ClientHost.typeInto(boxLabel, text);
    }

    public void closeScreen() {
        ClientHost.closeScreen();
    }

    /**
     * After death, as the game's respawn does: a new player object with the same profile replaces
     * the dead one at the world spawn, the client follows it, and PlayerRespawnEvent is posted.
     */
    public void respawn() {
        requireRunning();
        ServerLevel level = level();
        ServerPlayer old = player;
        level.removePlayer(old);
        server.m_6846_().m_11314_().remove(old);
        HostNetwork.disconnect(old);
        old.m_6915_();
        player = new ServerPlayer(server, level, old.m_36316_());
        player.m_7678_(0.5D, LevelStore.SURFACE_Y + 1, 0.5D, 0.0F, 0.0F);
        server.m_6846_().m_11314_().add(player);
        level.addNewPlayer(player);
        HostNetwork.connect(player);
        localPlayer = ClientHost.joinWorld(clientLevel, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /**
     * As the game does when the player goes through a portal: the same server player moves to the
     * target level (the host has only the overworld), the client gets a fresh view of it and a new
     * local player, and PlayerChangedDimensionEvent is posted.
     */
    public void changeDimension() {
        requireRunning();
        clientLevel = new ClientLevel(level());
        localPlayer = ClientHost.joinWorld(clientLevel, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    private void setSneaking(boolean sneaking) {
        player.m_20260_(sneaking);
        localPlayer.m_20260_(sneaking);
        ClientHost.setShiftDown(sneaking);
    }

    /** The attack/use key as the client fires it: InputEvent.InteractionKeyMappingTriggered, which listeners may cancel. */
    private boolean interactionKeyCanceled(boolean attack, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(attack ? 0 : 1);
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** The attack/use key pressed in the world (not canceled): act on what the crosshair points at. */
    private boolean interactionKeyFired(boolean attack, InteractionHand hand) {
        HitResult target = Minecraft.m_91087_().f_91077_;
        if (target instanceof EntityHitResult entityHit) {
            if (attack) {
                player.m_5706_(entityHit.m_82443_());
            } else {
                return interactOnBothSides(entityHit.m_82443_(), hand).consumesAction();
            }
            return true;
        }
        if (target instanceof BlockHitResult blockHit && target.m_6662_() == HitResult.Type.BLOCK) {
            if (attack) {
                if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level(), blockHit.m_82425_(), player))) {
                    level().m_46953_(blockHit.m_82425_(), !player.m_7500_(), player);
                }
                return true;
            }
            // As the game does: an item whose useOn passes is then used as in the air (use).
            InteractionResult used = useOn(hand, blockHit);
            if (used.consumesAction() || used == InteractionResult.FAIL) {
                return used.consumesAction();
            }
        }
        if (!attack) {
            ItemStack stack = player.m_21120_(hand);
            return !stack.m_41619_() && stack.m_41720_().m_7203_(level(), player, hand).getResult().consumesAction();
        }
        return false;
    }
}
