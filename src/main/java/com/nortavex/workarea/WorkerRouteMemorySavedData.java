/*
 * Remembers, per owner UUID, dimension and work-area id, how a worker gets into the area and where
 * it stood to reach individual target blocks. The entry path is a passage with optional outside
 * and inside stands and an area centre. Every public accessor goes through currentRoute, which
 * compares the stored signature with a fresh areaSignature of the area and discards the whole
 * route on mismatch, so even reads can change the data and call m_77762_. Writers create the route
 * on demand, and m_7176_ and load move the map to and from a Routes list of compound tags.
 */
package com.nortavex.workarea;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-owned memory for worker routes into work areas.
 * Stored routes are keyed to their WorkArea signature, so resizing or moving an area drops
 * the old route memory the next time it is looked up.
 */
public final class WorkerRouteMemorySavedData extends SavedData {
   public static final int VFH_PROTECTED_PATCH_REVISION = 123;
    private static final String DATA_NAME = "nortavex_worker_route_memory";
    /**
     * Upper bound on remembered interaction stands per route; rememberInteractionStand evicts the
     * oldest beyond it, and load reads at most this many list items.
     */
    private static final int MAX_INTERACTIONS_PER_AREA = 32;

    /**
     * Unordered map, so the saved Routes list has no fixed order between routes.
     */
    private final Map<RouteKey, AreaRoute> routes = new HashMap<>();

    public static WorkerRouteMemorySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WorkerRouteMemorySavedData::load,
                WorkerRouteMemorySavedData::new, DATA_NAME);
    }

    /**
     * Returns null when there is no current route or its passage was cleared, even if other stands
     * are still set.
     */
    public PassageMemory getPassage(UUID owner, String dimension, WorkAreaSavedData.WorkArea area) {
        AreaRoute route = currentRoute(owner, dimension, area, false);
        return route == null || route.passage == null ? null
                : new PassageMemory(route.passage, route.outsideStand, route.insideStand, route.areaCenter);
    }

    public void rememberPassage(UUID owner, String dimension, WorkAreaSavedData.WorkArea area, BlockPos passage,
                                BlockPos outsideStand, BlockPos insideStand, BlockPos areaCenter) {
        if (owner == null || dimension == null || area == null || passage == null) {
            return;
        }
        // Creating lookup: a route with a stale signature is replaced by an empty one, so the new
        // passage never mixes with stands from the old shape, while the interaction stands of a
        // matching route are kept.
        AreaRoute route = currentRoute(owner, dimension, area, true);
        route.passage = passage.m_7949_();
        route.outsideStand = outsideStand == null ? null : outsideStand.m_7949_();
        route.insideStand = insideStand == null ? null : insideStand.m_7949_();
        route.areaCenter = areaCenter == null ? null : areaCenter.m_7949_();
        m_77762_();
    }

    public void invalidatePassage(UUID owner, String dimension, WorkAreaSavedData.WorkArea area) {
        AreaRoute route = currentRoute(owner, dimension, area, false);
        if (route == null) {
            return;
        }
        // Only the four passage fields are cleared; the route and its interaction stands survive,
        // and m_77762_ runs only if something was set.
        if (route.passage != null || route.outsideStand != null || route.insideStand != null
                || route.areaCenter != null) {
            route.passage = null;
            route.outsideStand = null;
            route.insideStand = null;
            route.areaCenter = null;
            m_77762_();
        }
    }

    public BlockPos getInteractionStand(UUID owner, String dimension, WorkAreaSavedData.WorkArea area,
                                        BlockPos target) {
        if (target == null) {
            return null;
        }
        AreaRoute route = currentRoute(owner, dimension, area, false);
        // Stands are keyed by the long form of the target from m_121878_, so any position with
        // equal coordinates finds the entry.
        return route == null ? null : route.interactionStands.get(target.m_121878_());
    }

    public Map<BlockPos, BlockPos> getInteractionStands(UUID owner, String dimension,
                                                        WorkAreaSavedData.WorkArea area) {
        AreaRoute route = currentRoute(owner, dimension, area, false);
        if (route == null || route.interactionStands.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keys are turned back into positions with m_122022_, keeping oldest-to-newest order; the
        // returned view cannot be modified.
        Map<BlockPos, BlockPos> result = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockPos> entry : route.interactionStands.entrySet()) {
            result.put(BlockPos.m_122022_(entry.getKey()), entry.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    public void rememberInteractionStand(UUID owner, String dimension, WorkAreaSavedData.WorkArea area,
                                         BlockPos target, BlockPos stand) {
        if (owner == null || dimension == null || area == null || target == null || stand == null) {
            return;
        }
        AreaRoute route = currentRoute(owner, dimension, area, true);
        long targetKey = target.m_121878_();
        // Re-insert so the most recently remembered stand moves to the end of the eviction order.
        route.interactionStands.remove(targetKey);
        route.interactionStands.put(targetKey, stand.m_7949_());
        // Eviction drops from the front of insertion order: with 32 targets stored, adding a 33rd
        // new target removes the one remembered longest ago, while re-remembering an existing
        // target never grows the map.
        while (route.interactionStands.size() > MAX_INTERACTIONS_PER_AREA) {
            Long oldest = route.interactionStands.keySet().iterator().next();
            route.interactionStands.remove(oldest);
        }
        m_77762_();
    }

    public void invalidateInteractionStand(UUID owner, String dimension, WorkAreaSavedData.WorkArea area,
                                           BlockPos target) {
        if (target == null) {
            return;
        }
        AreaRoute route = currentRoute(owner, dimension, area, false);
        if (route != null && route.interactionStands.remove(target.m_121878_()) != null) {
            m_77762_();
        }
    }

    private AreaRoute currentRoute(UUID owner, String dimension, WorkAreaSavedData.WorkArea area, boolean create) {
        // Null owner, dimension or area yields null even when create is true; rememberPassage and
        // rememberInteractionStand reject these nulls before calling, so their route is never
        // null.
        if (owner == null || dimension == null || area == null) {
            return null;
        }
        RouteKey key = new RouteKey(owner, dimension, area.id());
        long signature = areaSignature(area);
        AreaRoute route = routes.get(key);
        // A mismatch means the area was moved, resized or changed type; the route is removed and
        // m_77762_ called even on read-only calls.
        if (route != null && route.areaSignature != signature) {
            routes.remove(key);
            m_77762_();
            route = null;
        }
        if (route == null && create) {
            route = new AreaRoute(signature);
            routes.put(key, route);
        }
        return route;
    }

    public static long areaSignature(WorkAreaSavedData.WorkArea area) {
        // Folds type ordinal, centre, base Y, sizes and height in a fixed order by xor then
        // multiply. Moving the centre one block along X changes one mix input and so normally the
        // result. Area id is left out because it is already part of the RouteKey, and distinct
        // shapes can in rare cases share a signature, in which case old memory is kept.
        long hash = 1469598103934665603L;
        hash = mix(hash, area.type().ordinal());
        hash = mix(hash, area.centerX());
        hash = mix(hash, area.baseY());
        hash = mix(hash, area.centerZ());
        hash = mix(hash, area.sizeX());
        hash = mix(hash, area.sizeZ());
        hash = mix(hash, area.height());
        return hash;
    }

    /**
     * Multiplication wraps silently in 64-bit arithmetic, so large inputs never throw.
     */
    private static long mix(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001b3L;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (Map.Entry<RouteKey, AreaRoute> entry : routes.entrySet()) {
            RouteKey key = entry.getKey();
            AreaRoute route = entry.getValue();
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", key.owner());
            tag.m_128359_("Dimension", key.dimension());
            tag.m_128405_("AreaId", key.areaId());
            // The signature is saved so that a route loaded later is still checked by currentRoute
            // against the area's current shape.
            tag.m_128356_("AreaSignature", route.areaSignature);
            // putPos writes nothing for null fields, which getPos reads back as null.
            putPos(tag, "Passage", route.passage);
            putPos(tag, "OutsideStand", route.outsideStand);
            putPos(tag, "InsideStand", route.insideStand);
            putPos(tag, "AreaCenter", route.areaCenter);

            ListTag interactions = new ListTag();
            // Written in the map's insertion order, so load rebuilds the same eviction order.
            for (Map.Entry<Long, BlockPos> interaction : route.interactionStands.entrySet()) {
                CompoundTag interactionTag = new CompoundTag();
                interactionTag.m_128356_("Target", interaction.getKey());
                interactionTag.m_128356_("Stand", interaction.getValue().m_121878_());
                interactions.add(interactionTag);
            }
            tag.m_128365_("Interactions", interactions);
            list.add(tag);
        }
        root.m_128365_("Routes", list);
        return root;
    }

    private static WorkerRouteMemorySavedData load(CompoundTag root) {
        WorkerRouteMemorySavedData data = new WorkerRouteMemorySavedData();
        ListTag list = root.m_128437_("Routes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // Routes failing the Owner or Dimension checks are skipped; AreaId and AreaSignature
            // are read without checks.
            if (!tag.m_128403_("Owner") || !tag.m_128425_("Dimension", 8)) {
                continue;
            }
            RouteKey key = new RouteKey(tag.m_128342_("Owner"), tag.m_128461_("Dimension"), tag.m_128451_("AreaId"));
            AreaRoute route = new AreaRoute(tag.m_128454_("AreaSignature"));
            route.passage = getPos(tag, "Passage");
            route.outsideStand = getPos(tag, "OutsideStand");
            route.insideStand = getPos(tag, "InsideStand");
            route.areaCenter = getPos(tag, "AreaCenter");
            ListTag interactions = tag.m_128437_("Interactions", 10);
            // j counts skipped items as well, so fewer than 32 stands may load when the list holds
            // bad entries.
            for (int j = 0; j < interactions.size() && j < MAX_INTERACTIONS_PER_AREA; j++) {
                CompoundTag interactionTag = interactions.m_128728_(j);
                if (!interactionTag.m_128425_("Target", 4)
                        || !interactionTag.m_128425_("Stand", 4)) {
                    continue;
                }
                route.interactionStands.put(interactionTag.m_128454_("Target"),
                        BlockPos.m_122022_(interactionTag.m_128454_("Stand")));
            }
            data.routes.put(key, route);
        }
        return data;
    }

    private static void putPos(CompoundTag tag, String key, BlockPos pos) {
        if (pos != null) {
            tag.m_128356_(key, pos.m_121878_());
        }
    }

    private static BlockPos getPos(CompoundTag tag, String key) {
        return tag.m_128425_(key, 4) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }

    /**
     * Record equality over all three parts makes it usable as a HashMap key.
     */
    private record RouteKey(UUID owner, String dimension, int areaId) {
    }

    public record PassageMemory(BlockPos passage, BlockPos outsideStand, BlockPos insideStand, BlockPos areaCenter) {
    }

    private static final class AreaRoute {
        private long areaSignature;
        private BlockPos passage;
        private BlockPos outsideStand;
        private BlockPos insideStand;
        private BlockPos areaCenter;
        /**
         * Keyed by the target's long form; LinkedHashMap insertion order serves as the eviction
         * order.
         */
        private final LinkedHashMap<Long, BlockPos> interactionStands = new LinkedHashMap<>();

        private AreaRoute(long areaSignature) {
            this.areaSignature = areaSignature;
        }
    }
}
