/*
 * Records what the player is aiming at each time capture runs, and sends the server a request to
 * open the work-area manager. capture sets a block target from the crosshair hit and a separate
 * fishing target from a 12-block ray cast from the player. openWorkAreaManagerForArea raises a
 * one-shot request flag and stores a preferred area id. The two consume methods each return their
 * value and reset it, so each request is handled only once.
 */
package com.nortavex.client.workarea;

import com.nortavex.network.ModNetwork;
import com.nortavex.network.OpenWorkAreaManagementPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ClientWorkAreaTarget {
    private static final double WORK_AREA_TARGET_RANGE = 12.0D;
    private static BlockPos target;
    private static BlockPos fishingTarget;
    private static boolean managerOpenRequested;
    private static int preferredManagerAreaId;

    private ClientWorkAreaTarget() {
    }

    public static void capture(Minecraft minecraft) {
        // Both targets are reset first, so a miss clears the value left by the previous capture.
        target = null;
        fishingTarget = null;
        if (minecraft.f_91077_ instanceof BlockHitResult blockHitResult
                && blockHitResult.m_6662_() == HitResult.Type.BLOCK) {
            target = blockHitResult.m_82425_().m_7949_();
        }
        if (minecraft.f_91074_ != null) {
            // The third argument true makes this ray differ from the crosshair hit, so the result
            // can be a different block.
            HitResult fluidResult = minecraft.f_91074_.m_19907_(WORK_AREA_TARGET_RANGE, 1.0F, true);
            if (fluidResult instanceof BlockHitResult blockHitResult
                    && blockHitResult.m_6662_() == HitResult.Type.BLOCK) {
                fishingTarget = blockHitResult.m_82425_().m_7949_();
            }
        }
    }

    public static BlockPos getTarget() {
        return target;
    }

    public static BlockPos getFishingTarget() {
        // Uses the crosshair block when the second ray hit nothing.
        return fishingTarget != null ? fishingTarget : target;
    }

    public static void openWorkAreaManager() {
        openWorkAreaManagerForArea(0);
    }

    public static void openWorkAreaManagerForArea(int areaId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        // Falls back to the player's own block position when no block is targeted.
        BlockPos requestPos = target != null ? target : minecraft.f_91074_.m_20183_();
        managerOpenRequested = true;
        // Negative ids are raised to 0, the same value openWorkAreaManager sends to mean no
        // preferred area.
        preferredManagerAreaId = Math.max(0, areaId);
        ModNetwork.CHANNEL.sendToServer(new OpenWorkAreaManagementPacket(requestPos));
    }

    public static boolean consumeManagerOpenRequest() {
        boolean requested = managerOpenRequested;
        managerOpenRequested = false;
        return requested;
    }

    public static int consumePreferredManagerAreaId() {
        int preferred = preferredManagerAreaId;
        preferredManagerAreaId = 0;
        return preferred;
    }
}
