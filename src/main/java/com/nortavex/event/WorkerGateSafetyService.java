/*
 * A sweep runs once every 20 server ticks and walks a snapshot of the gate ledger. For each record
 * it resolves the level, skips records whose position fails the m_46805_ check, and drops records
 * whose gate is already closed. It then closes gates that are orphaned or stalled.
 */
package com.nortavex.event;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.ai.AnimalFarmerGateGoal;
import com.nortavex.workarea.WorkerGateLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server-side safety sweep for worker gates.
 *
 * <p>Periodically walks the gate ledger and closes recorded gates that are still open but are
 * either no longer managed by a live worker or have been open for too long, as long as no
 * recruit is standing in the doorway.</p>
 */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorkerGateSafetyService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 130;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One sweep per 20 ticks of the server tick counter.
     */
    private static final int SWEEP_INTERVAL_TICKS = 20;
    /**
     * An unmanaged gate is left open for at least 20 ticks, which gives a worker time to take over
     * management.
     */
    private static final long ORPHAN_GRACE_TICKS = 20L;
    /**
     * A managed gate open longer than 600 ticks counts as stalled and is closed.
     */
    private static final long MAX_MANAGED_OPEN_TICKS = 600L;

    private WorkerGateSafetyService() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || (server.m_129921_() % SWEEP_INTERVAL_TICKS) != 0) return;

        WorkerGateLedger ledger = WorkerGateLedger.get(server);
        if (ledger.isEmpty()) return;

        // Iterates snapshot() while sweep may call markClosed on the ledger.
        for (WorkerGateLedger.Record record : ledger.snapshot()) {
            sweep(server, ledger, record);
        }
    }

    private static void sweep(MinecraftServer server, WorkerGateLedger ledger, WorkerGateLedger.Record record) {
        String dimension = record.key().dimension();
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        // A dimension string that yields no id can never resolve to a level, so the record is
        // dropped at once.
        if (id == null) {
            ledger.markClosed(dimension, record.key().pos());
            return;
        }

        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        // When no level is returned the record is kept and checked again on a later sweep.
        if (level == null) return;

        BlockPos pos = record.key().pos();
        // A position that fails m_46805_ is skipped, and its record is kept for a later sweep.
        if (!level.m_46805_(pos)) return;

        // A gate found already closed needs no action beyond removing its record.
        if (!AnimalFarmerGateGoal.isPassageOpen(level, pos)) {
            ledger.markClosed(dimension, pos);
            return;
        }

        // Example: a gate opened at time 1000 and checked at 1700 has age 700. If it is managed,
        // 700 > 600 marks it stalled. An unmanaged gate checked at 1010 has age 10, which is under
        // the grace period, so it is left open.
        long age = level.m_46467_() - record.entry().openedGameTime();
        boolean managed = AnimalFarmerGateGoal.isPassageManagedByLiveWorker(
                level, record.entry().worker(), dimension, pos);

        // Keep a managed gate open while work continues, unless it has stayed open too long.
        boolean stalled = managed && age > MAX_MANAGED_OPEN_TICKS;
        if (managed && !stalled) return;

        if (!managed && age < ORPHAN_GRACE_TICKS) return;

        // The block box grows by 0.6 on each horizontal side and one block upward, covering an
        // entity standing in or next to the gateway.
        AABB doorway = new AABB(pos).m_82377_(0.6D, 0.0D, 0.6D).m_82363_(0.0D, 1.0D, 0.0D);
        List<RecruitEntity> inDoorway = level.m_6443_(
                RecruitEntity.class, doorway, Entity::m_6084_);
        // A live recruit in the doorway delays closing until a later sweep, 20 ticks on.
        if (!inDoorway.isEmpty()) return;

        // The gate is closed first, then the worker's memory of it is cleared, then the record is
        // removed, so a failure before markClosed leaves the record for a retry.
        AnimalFarmerGateGoal.forceClosePassage(level, pos);
        AnimalFarmerGateGoal.forgetWorkerPassage(record.entry().worker());
        ledger.markClosed(dimension, pos);
        LOGGER.debug("[GateSafety] closed {} passage at {} dimension={} worker={} ageTicks={}",
                stalled ? "stalled" : "orphaned", pos, dimension, record.entry().worker(), age);
    }
}
