/*
 * Client-side Forge handlers that turn keys, scrolling and attack/use clicks into network packets,
 * and that keep the local state for siege weapons, the group key and a catapult camera. The static
 * fields are shared between handlers: onKeyInput records the raw group key state, which
 * onClientTick checks once per tick for press and release edges; onMouseScroll and
 * tickSiegeControls share the per-entity range settings; updateCatapultCameraDebugHud saves the
 * camera fields and restoreCatapultCamera puts them back. Each END tick runs the territory HUD,
 * then the camera update, then siege input, then the hotkeys. Render events hand off to overlay
 * and trajectory renderers, and a projectile line is drawn after the hotbar overlay.
 */
package com.nortavex.client;

import com.nortavex.client.camera.CatapultCameraDebug;
import com.nortavex.client.key.ModKeyMappings;
import com.nortavex.client.screen.CatapultCameraDebugScreen;
import com.nortavex.client.screen.GroupManagementScreen;
import com.nortavex.client.workarea.ClientWorkAreaOverlay;
import com.nortavex.client.workarea.ClientWorkAreaTarget;
import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.OpenGroupManagementPacket;
import com.nortavex.network.OpenSuperuserPanelPacket;
import com.nortavex.network.OpenWorkAreaManagementPacket;
import com.nortavex.network.RequestFactionDataPacket;
import com.nortavex.network.SiegeWeaponControlPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientForgeEvents {
    /**
     * Value of groupKeyPhysicallyDown at the previous END tick; comparing it with the current
     * value gives one press edge and one release edge per hold.
     */
    private static boolean groupKeyWasDown;
    /**
     * Set straight from key events, so it follows the key even while a screen is open;
     * ClientGroupManagementHandler reads it through isGroupKeyHeld.
     */
    private static boolean groupKeyPhysicallyDown;
    /**
     * Entity id that the last input packet was sent for. -1 means none, so the next tick counts as
     * an entity change and sends.
     */
    private static int siegeControlEntityId = -1;
    /**
     * Last values sent. New values are compared with these to decide whether another packet is
     * needed.
     */
    private static float siegeLastForward;
    private static float siegeLastTurn;
    private static float siegeLastYaw;
    private static float siegeLastPitch;
    private static float siegeLastRangeControl = 0.5f;
    private static boolean siegeLastAiming;
    /**
     * Ticks since the last input packet; reset to 0 on every send.
     */
    private static int siegeInputHeartbeat;
    /**
     * One scroll event moves the range by one step, so 0.0 to 1.0 takes 20 steps of 5 percentage
     * points.
     */
    private static final float CATAPULT_RANGE_STEP = 0.05f;
    private static final float CANNON_RANGE_STEP = 0.05f;
    /**
     * Range settings belong to the entity id next to them and fall back to 0.5 whenever a
     * different entity id is seen.
     */
    private static float catapultRangeSetting = 0.5f;
    private static int catapultRangeEntityId = -1;
    private static float cannonRangeSetting = 0.5f;
    private static int cannonRangeEntityId = -1;
    /**
     * Camera entity and camera type from before the catapult took over, held until
     * restoreCatapultCamera runs.
     */
    private static Entity catapultPreviousCameraEntity;
    private static CameraType catapultPreviousCameraType;
    private static boolean catapultCameraActive;

    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // GLFW actions: 0 = release, 1 = press, 2 = repeat
        if (ModKeyMappings.GROUP_MANAGEMENT.m_90832_(event.getKey(), event.getScanCode())) {
            // Repeat events (2) leave the flag as it is, so holding the key keeps it true until
            // the release arrives.
            if (event.getAction() == 1) {
                groupKeyPhysicallyDown = true;
            } else if (event.getAction() == 0) {
                groupKeyPhysicallyDown = false;
            }
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Only press and repeat events go on, so holding the cycle key keeps sending cycle
        // packets. The group key has already been tracked above, so releases are not lost.
        if (event.getAction() != 1
                && event.getAction() != 2) {
            return;
        }
        if (minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity catapult
                && ModKeyMappings.CATAPULT_NEXT_PROJECTILE.m_90832_(event.getKey(), event.getScanCode())) {
            // Returns so that one key bound to both actions cannot also open the debug screen.
            ModNetwork.CHANNEL.sendToServer(SiegeWeaponControlPacket.cyclePayload(catapult.m_19879_()));
            return;
        }
        if (minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity
                && ModKeyMappings.CATAPULT_CAMERA_DEBUG.m_90832_(event.getKey(), event.getScanCode())) {
            // The HUD is made visible before the screen opens, so it shows as soon as the screen
            // does.
            CatapultCameraDebug.setHudVisible(true);
            minecraft.m_91152_(new CatapultCameraDebugScreen());
        }
    }

    public static boolean isGroupKeyHeld() {
        return groupKeyPhysicallyDown;
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // Only the sign of the delta is used. Any upward scroll adds one step and anything else
        // subtracts one.
        double raw = event.getScrollDelta();
        // Near-zero deltas are dropped here; otherwise they would fail the > 0 test below and
        // count as a downward step.
        if (Math.abs(raw) < 1.0E-6) return;

        final double scrollUpDelta = raw;

        if (minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity catapult) {
            // The reset happens before the step, so the first scroll on a new catapult shows 55%
            // or 45%.
            if (catapultRangeEntityId != catapult.m_19879_()) {
                catapultRangeEntityId = catapult.m_19879_();
                catapultRangeSetting = 0.5f;
            }

            // Clamped to 0..1, so scrolling up at 100% stays at 100%. Example: 0.50 + 0.05 = 0.55,
            // and Math.round(55.0) gives the text "55%".
            catapultRangeSetting = Mth.m_14036_(
                    catapultRangeSetting + (scrollUpDelta > 0.0 ? CATAPULT_RANGE_STEP : -CATAPULT_RANGE_STEP),
                    0.0f,
                    1.0f);
            // Cancelling stops the default scroll handling from also acting on this scroll.
            event.setCanceled(true);
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                                    "Catapult range: " + Math.round(catapultRangeSetting * 100f) + "%")
                            .m_130940_(ChatFormatting.RED),
                    true);
        } else if (minecraft.f_91074_.m_20202_() instanceof CannonEntity cannon) {
            if (cannonRangeEntityId != cannon.m_19879_()) {
                cannonRangeEntityId = cannon.m_19879_();
                cannonRangeSetting = 0.5f;
            }

            cannonRangeSetting = Mth.m_14036_(
                    cannonRangeSetting + (scrollUpDelta > 0.0 ? CANNON_RANGE_STEP : -CANNON_RANGE_STEP),
                    0.0f,
                    1.0f);
            event.setCanceled(true);
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                                    "Cannon range: " + Math.round(cannonRangeSetting * 100f) + "%")
                            .m_130940_(ChatFormatting.GOLD),
                    true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        // Trebuchets are left out, so only cannons and ballistas hide the hand.
        if (minecraft.f_91074_.m_20202_() instanceof CannonEntity
                || minecraft.f_91074_.m_20202_() instanceof BallistaEntity) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity().m_20202_() instanceof SiegeWeaponEntity)) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // The arm chosen by m_5737_ gets CROSSBOW_HOLD and the other arm is set to EMPTY; the else
        // branch mirrors the sides.
        if (event.getEntity().m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        } else {
            model.f_102815_ = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        }
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        if (!(minecraft.f_91074_.m_20202_() instanceof SiegeWeaponEntity siege)) return;
        // Attack sends a fire packet for the entity id. Use sends nothing. Both are cancelled
        // without a swing, so neither the normal attack nor item use happens while mounted.
        if (event.isAttack()) {
            ModNetwork.CHANNEL.sendToServer(SiegeWeaponControlPacket.fire(siege.m_19879_()));
            event.setSwingHand(false);
            event.setCanceled(true);
        } else if (event.isUseItem()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both tick phases fire this event, so this filter makes the body run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no f_91073_, all cached HUD, key, camera and siege state is cleared so nothing
        // carries into the next session. The camera is restored before the siege state is reset.
        if (minecraft.f_91073_ == null) {
            ClientWorkAreaOverlay.clear();
            ClientTerritoryHud.clear();
            groupKeyWasDown = false;
            groupKeyPhysicallyDown = false;
            restoreCatapultCamera(minecraft);
            resetSiegeControlState();
            return;
        }

        ClientTerritoryHud.tick();
        // The camera is updated before siege input is sent within the same tick.
        updateCatapultCameraDebugHud(minecraft);
        tickSiegeControls(minecraft);

        if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
            consumeFormationHotkeys();
            // The while loops drain every queued click, so two presses in one tick send two
            // packets.
            while (ModKeyMappings.FACTION_MENU.m_90859_()) {
                ModNetwork.CHANNEL.sendToServer(new RequestFactionDataPacket(FactionDataPacket.OpenTarget.HUB));
            }
            while (ModKeyMappings.SUPERUSER_PANEL.m_90859_()) {
                ModNetwork.CHANNEL.sendToServer(new OpenSuperuserPanelPacket());
            }
        }

        // Example: the key goes down between ticks. The next tick gives justPressed=true, later
        // ticks give false while it is held, and the tick after the release gives
        // justReleased=true.
        boolean keyDown = groupKeyPhysicallyDown;
        boolean justPressed = keyDown && !groupKeyWasDown;
        boolean justReleased = !keyDown && groupKeyWasDown;
        groupKeyWasDown = keyDown;

        if (justPressed && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
            // The target is captured before the packets are built. When no target is captured, the
            // block position of f_91074_ is sent instead.
            ClientWorkAreaTarget.capture(minecraft);
            ModNetwork.CHANNEL.sendToServer(new OpenGroupManagementPacket());
            BlockPos target = ClientWorkAreaTarget.getTarget();
            if (target == null) {
                target = minecraft.f_91074_.m_20183_();
            }
            ModNetwork.CHANNEL.sendToServer(new OpenWorkAreaManagementPacket(target));
        }

        // Only a GroupManagementScreen is closed on release, which makes that screen a
        // hold-to-show view; other screens stay open.
        if (justReleased && minecraft.f_91080_ instanceof GroupManagementScreen) {
            minecraft.m_91152_(null);
        }
    }

    private static void tickSiegeControls(Minecraft minecraft) {
        boolean cameraDebugOpen = minecraft.f_91080_ instanceof CatapultCameraDebugScreen;
        // The camera debug screen is exempt, so siege input keeps flowing while it is open. Any
        // other screen pauses sending but keeps the range settings, and input is resent on return.
        if (minecraft.f_91074_ == null) {
            // Losing f_91074_ or leaving the siege weapon wipes all state, including the range
            // settings. An open screen clears only the entity id, which keeps the ranges and
            // forces a resend when the screen closes.
            resetSiegeControlState();
            return;
        }
        if (minecraft.f_91080_ != null && !cameraDebugOpen) {
            siegeControlEntityId = -1;
            return;
        }
        if (!(minecraft.f_91074_.m_20202_() instanceof SiegeWeaponEntity siege)) {
            resetSiegeControlState();
            return;
        }

        float forward = 0.0f;
        // Opposite keys held together cancel out to 0.
        if (minecraft.f_91066_.f_92085_.m_90857_()) forward += 1.0f;
        if (minecraft.f_91066_.f_92087_.m_90857_()) forward -= 1.0f;

        float turn = 0.0f;
        if (minecraft.f_91066_.f_92086_.m_90857_()) turn -= 1.0f;
        if (minecraft.f_91066_.f_92088_.m_90857_()) turn += 1.0f;

        boolean aiming = minecraft.f_91066_.f_92095_.m_90857_();
        boolean entityChanged = siegeControlEntityId != siege.m_19879_();
        // The range owner is synced here as well, so a newly mounted weapon starts at 0.5 even if
        // the mouse wheel was never scrolled.
        if (siege instanceof TrebuchetEntity && catapultRangeEntityId != siege.m_19879_()) {
            catapultRangeEntityId = siege.m_19879_();
            catapultRangeSetting = 0.5f;
        }
        if (siege instanceof CannonEntity && cannonRangeEntityId != siege.m_19879_()) {
            cannonRangeEntityId = siege.m_19879_();
            cannonRangeSetting = 0.5f;
        }
        float yaw = getSiegeMouseAimYaw(minecraft);
        // Trebuchets always send a fixed pitch of -45. Other siege weapons send the pitch of
        // f_91074_.
        float pitch = siege instanceof TrebuchetEntity ? -45.0f : minecraft.f_91074_.m_146909_();
        // Siege weapons that are neither trebuchet nor cannon always send 0.5.
        float rangeControl = siege instanceof TrebuchetEntity ? catapultRangeSetting
                : siege instanceof CannonEntity ? cannonRangeSetting : 0.5f;

        boolean movementChanged = Math.abs(forward - siegeLastForward) > 0.001f
                || Math.abs(turn - siegeLastTurn) > 0.001f;
        // Yaw and pitch must move by more than 0.2 to count as a change, so small mouse drift does
        // not send a packet every tick.
        boolean aimChanged = aiming != siegeLastAiming
                || Math.abs(Mth.m_14177_(yaw - siegeLastYaw)) > 0.2f
                || Math.abs(pitch - siegeLastPitch) > 0.2f
                || Math.abs(rangeControl - siegeLastRangeControl) > 0.001f;
        // Resend input at least every 5 ticks even when nothing changed
        boolean heartbeat = ++siegeInputHeartbeat >= 5;

        if (entityChanged || movementChanged || aimChanged || heartbeat) {
            ModNetwork.CHANNEL.sendToServer(SiegeWeaponControlPacket.input(
                    siege.m_19879_(),
                    forward,
                    turn,
                    yaw,
                    pitch,
                    rangeControl,
                    aiming));
            // The last-sent values are recorded only after a send, so later comparisons are
            // against what the server last received.
            siegeControlEntityId = siege.m_19879_();
            siegeLastForward = forward;
            siegeLastTurn = turn;
            siegeLastYaw = yaw;
            siegeLastPitch = pitch;
            siegeLastRangeControl = rangeControl;
            siegeLastAiming = aiming;
            siegeInputHeartbeat = 0;
        }
    }

    /**
     * Package-private accessors for other client code. getSiegeMouseAimYaw returns 0 when there is
     * no f_91074_.
     */
    static float getSiegeMouseAimYaw(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) return 0.0f;
        return Mth.m_14177_(minecraft.f_91074_.m_146908_());
    }

    /**
     * Can still hold the value for a previous entity until the next tick or scroll resets it.
     */
    static float getCatapultRangeControl() {
        return catapultRangeSetting;
    }

    static float getCannonRangeControl() {
        return cannonRangeSetting;
    }

    private static void updateCatapultCameraDebugHud(Minecraft minecraft) {
        // Null unless f_91074_ exists and m_20202_() is a TrebuchetEntity.
        TrebuchetEntity catapult = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity mounted
                ? mounted
                : null;
        if (catapult == null) {
            CatapultCameraDebug.setHudVisible(false);
            restoreCatapultCamera(minecraft);
            return;
        }

        // The catapultCameraActive guard means only the first catapult tick saves the camera.
        // Later ticks would otherwise save the values forced below.
        if (!catapultCameraActive) {
            catapultPreviousCameraEntity = minecraft.m_91288_();
            catapultPreviousCameraType = minecraft.f_91066_.m_92176_();
            catapultCameraActive = true;
        }

        // Reapplied every tick, so a camera type or camera entity changed elsewhere is forced back
        // while on the catapult.
        if (minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        if (minecraft.m_91288_() != catapult) {
            minecraft.m_91118_(catapult);
        }
    }

    private static void restoreCatapultCamera(Minecraft minecraft) {
        // Returns at once when nothing was saved, so repeated calls from both tick paths are
        // harmless.
        if (!catapultCameraActive) {
            return;
        }

        Entity restore = catapultPreviousCameraEntity;
        // If the saved entity is null or m_213877_ is true, the camera falls back to f_91074_.
        // When that is also null, the camera entity is left as it is.
        if (restore == null || restore.m_213877_()) {
            restore = minecraft.f_91074_;
        }
        if (restore != null) {
            minecraft.m_91118_(restore);
        }
        if (catapultPreviousCameraType != null) {
            minecraft.f_91066_.m_92157_(catapultPreviousCameraType);
        }

        // The saved state is cleared so the next catapult session saves fresh values.
        catapultPreviousCameraEntity = null;
        catapultPreviousCameraType = null;
        catapultCameraActive = false;
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity catapult)) {
            return;
        }

        // The angles come from f_91074_ first, and CatapultCameraDebug.apply then adjusts the
        // camera for this catapult.
        event.setYaw(minecraft.f_91074_.m_146908_());
        event.setPitch(minecraft.f_91074_.m_146909_());
        CatapultCameraDebug.apply(event.getCamera(), catapult);
    }

    private static void resetSiegeControlState() {
        // Same defaults as the field initializers: id -1, zero input, range 0.5.
        siegeControlEntityId = -1;
        siegeLastForward = 0.0f;
        siegeLastTurn = 0.0f;
        siegeLastYaw = 0.0f;
        siegeLastPitch = 0.0f;
        siegeLastRangeControl = 0.5f;
        siegeLastAiming = false;
        siegeInputHeartbeat = 0;
        catapultRangeEntityId = -1;
        catapultRangeSetting = 0.5f;
        cannonRangeEntityId = -1;
        cannonRangeSetting = 0.5f;
    }

    /**
     * Called only when no screen is open. Each queued press sends one remembered-formation packet,
     * and FORMATION_BREAK sends NONE.
     */
    private static void consumeFormationHotkeys() {
        while (ModKeyMappings.FORMATION_LINE.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.LINE);
        }
        while (ModKeyMappings.FORMATION_SHIELD_WALL.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.SHIELD_WALL);
        }
        while (ModKeyMappings.FORMATION_LOOSE.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.LOOSE);
        }
        while (ModKeyMappings.FORMATION_WEDGE.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.WEDGE);
        }
        while (ModKeyMappings.FORMATION_CIRCLE.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.CIRCLE);
        }
        while (ModKeyMappings.FORMATION_BREAK.m_90859_()) {
            GroupManagementScreen.sendRememberedFormationHotkey(RecruitFormation.NONE);
        }
    }

    private static void renderCatapultProjectileHud(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity catapult)) {
            return;
        }

        ItemStack selected = catapult.getSelectedPayloadForPlayer(minecraft.f_91074_);
        // When the selected stack tests true for m_41619_, a red "No Ammo" line is shown.
        // Otherwise the payload display name is appended in bold white.
        Component text = selected.m_41619_()
                ? Component.m_237113_("Projectile: No Ammo").m_130944_(ChatFormatting.BOLD, ChatFormatting.RED)
                : Component.m_237113_("Projectile: ")
                .m_7220_(catapult.getSelectedPayloadDisplayName(minecraft.f_91074_).m_6881_())
                .m_130944_(ChatFormatting.BOLD, ChatFormatting.WHITE);

        int guiWidth = minecraft.m_91268_().m_85445_();
        int guiHeight = minecraft.m_91268_().m_85446_();
        int x = guiWidth / 2;
        // The text sits one quarter of the height above the bottom. Example: guiHeight 240 gives y
        // = 240 - 60 = 180, with x at half the width.
        int y = guiHeight - guiHeight / 4;
        graphics.m_280653_(minecraft.f_91062_, text, x, y, 0xFFFFFF);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        ClientWorkAreaOverlay.render(event);
        SiegeTrajectoryRenderer.render(event);
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Checking for the HOTBAR overlay means these four HUDs draw once per frame, in this
        // order, after the hotbar.
        if (event.getOverlay() == VanillaGuiOverlay.HOTBAR.type()) {
            ClientWorkAreaOverlay.renderHud(event.getGuiGraphics());
            ClientTerritoryHud.render(event.getGuiGraphics());
            CatapultCameraDebugScreen.renderCompactHud(event.getGuiGraphics());
            renderCatapultProjectileHud(event.getGuiGraphics());
        }
    }
}
