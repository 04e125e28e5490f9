/*
 * Keeps a persistent record of which block positions, per dimension string, were opened by a
 * worker UUID and at what game time. get fetches or creates the single instance through the
 * server's stored-data lookup. markOpened and markClosed edit the map, and snapshot hands callers
 * a detached list. load and m_7176_ convert the map to and from a list of compound tags under the
 * same keys.
 */
package com.nortavex.workarea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-owned ledger for gate doors opened by NortaVex workers.
 * Marking a position as opened again overwrites its existing entry.
 */
public final class WorkerGateLedger extends SavedData {
   public static final int VFH_PROTECTED_PATCH_REVISION = 130;

    private static final String DATA_NAME = "nortavex_worker_gate_ledger";
    private static final String TAG_ENTRIES = "entries";

    public record Key(String dimension, BlockPos pos) {
    }

    public record Entry(UUID worker, long openedGameTime) {
    }

    public record Record(Key key, Entry entry) {
    }

    /**
     * Insertion-ordered, so snapshot and saved lists come out in first-opened order; overwriting a
     * key keeps its original position.
     */
    private final Map<Key, Entry> entries = new LinkedHashMap<>();

    public static WorkerGateLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WorkerGateLedger::load,
                WorkerGateLedger::new, DATA_NAME);
    }

    /**
     * Null arguments are ignored without touching the map; a repeat for the same dimension and
     * position replaces the worker and time.
     */
    public void markOpened(String dimension, BlockPos pos, UUID worker, long gameTime) {
        if (dimension == null || pos == null || worker == null) {
            return;
        }
        entries.put(new Key(dimension, pos.m_7949_()), new Entry(worker, gameTime));
        this.m_77762_();
    }

    public void markClosed(String dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return;
        }
        // m_77762_ runs only when a matching entry existed, so closing an unknown position changes
        // nothing.
        if (entries.remove(new Key(dimension, pos.m_7949_())) != null) {
            this.m_77762_();
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Copies into a fresh list so callers can iterate while the ledger is edited; the records
     * share the immutable Key and Entry objects.
     */
    public List<Record> snapshot() {
        List<Record> copy = new ArrayList<>(entries.size());
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            copy.add(new Record(e.getKey(), e.getValue()));
        }
        return copy;
    }

    public static WorkerGateLedger load(CompoundTag tag) {
        WorkerGateLedger data = new WorkerGateLedger();
        ListTag list = tag.m_128437_(TAG_ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            // Items failing the worker check are dropped; dimension, coordinates and time are read
            // without checks.
            if (!item.m_128403_("worker")) {
                continue;
            }
            BlockPos pos = new BlockPos(item.m_128451_("x"), item.m_128451_("y"), item.m_128451_("z"));
            data.entries.put(new Key(item.m_128461_("dim"), pos),
                    new Entry(item.m_128342_("worker"), item.m_128454_("opened")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.m_128359_("dim", e.getKey().dimension());
            item.m_128405_("x", e.getKey().pos().m_123341_());
            item.m_128405_("y", e.getKey().pos().m_123342_());
            item.m_128405_("z", e.getKey().pos().m_123343_());
            item.m_128362_("worker", e.getValue().worker());
            item.m_128356_("opened", e.getValue().openedGameTime());
            list.add(item);
        }
        tag.m_128365_(TAG_ENTRIES, list);
        return tag;
    }
}
