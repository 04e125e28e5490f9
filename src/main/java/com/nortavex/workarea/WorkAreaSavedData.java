/*
 * Keeps every player's work areas as block-aligned boxes keyed by owner UUID, and stores them as
 * world saved data. createArea, replaceArea, unassignWorkerEverywhere and deleteArea change the
 * shared areasByOwner map and call m_77762_ after a change. Creation and replacement are refused
 * when the box would intersect any other area in the same dimension, whoever owns it. WorkArea is
 * an immutable record whose moved/resized/with methods return copies, so an edit only takes effect
 * once the copy goes through replaceArea. load rebuilds the map from the tag m_7176_ writes and
 * forces each type's sizes and heights back into range.
 */
package com.nortavex.workarea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public class WorkAreaSavedData extends SavedData {
    public static final int VFH_PROTECTED_PATCH_REVISION = 97;
    public static final int MIN_HORIZONTAL_SIZE = 9;
    public static final int MAX_HORIZONTAL_SIZE = 18;
    public static final int FIXED_HEIGHT = 3;
    public static final int FARM_HEIGHT = 3;
    public static final int ANIMAL_PEN_HEIGHT = 9;
    public static final int LUMBER_HEIGHT = 9;
    public static final int GENERIC_HORIZONTAL_SIZE = 5;
    public static final int STORAGE_UPKEEP_SIZE_X = 4;
    public static final int STORAGE_UPKEEP_SIZE_Z = 5;
    public static final int MINING_DEFAULT_SIZE_X = 8;
    public static final int MINING_DEFAULT_SIZE_Z = 8;
    public static final int MINING_DEFAULT_HEIGHT = 3;
    public static final int MINING_MIN_HORIZONTAL_SIZE = 3;
    public static final int MINING_MAX_HORIZONTAL_SIZE = 32;
    public static final int MINING_MIN_HEIGHT = 3;
    public static final int MINING_MAX_HEIGHT = 8;
    public static final int STORAGE_KITCHEN_HEIGHT = 3;
    public static final int HOME_HEIGHT = 9;
    public static final int FISHING_HEIGHT = 9;
    public static final int FISHING_HORIZONTAL_SIZE = 9;
    public static final int MAX_AREAS_PER_PLAYER = 32;

    private static final String DATA_NAME = "nortavex_work_areas";

    /**
     * Maps an owner UUID to that owner's areas across all dimensions, with each list kept in id
     * order. Ids are unique only within one owner, so an area is identified by owner plus id.
     */
    private final Map<UUID, List<WorkArea>> areasByOwner = new HashMap<>();

    public record WorkArea(
            int id,
            UUID owner,
            WorkAreaType type,
            String dimension,
            int centerX,
            int baseY,
            int centerZ,
            int sizeX,
            int sizeZ,
            int height,
            Direction facing,
            String name,
            String selectedSeedId,
            boolean allFarmers,
            Set<UUID> assignedFarmers,
            boolean hideFrame
    ) {
        /**
         * Every instance passes through here, including the copies made by the with-methods. The
         * name goes through sanitizeAreaName, a null seed becomes an empty string, and the
         * assigned set is replaced by an immutable copy.
         */
        public WorkArea {
            name = sanitizeAreaName(name, type, id);
            selectedSeedId = selectedSeedId == null ? "" : selectedSeedId;
            assignedFarmers = assignedFarmers == null ? Set.of() : Set.copyOf(assignedFarmers);
        }

        /**
         * The center sits size/2 blocks above the min edge. With size 9 and centerX 10 the box
         * spans 6..14; with size 4 it spans 8..11, so even sizes reach one block further on the
         * low side.
         */
        public int minX() { return centerX - (sizeX / 2); }
        public int maxX() { return minX() + sizeX - 1; }
        /**
         * Kitchen and mining boxes start one block above baseY, and the other types start at
         * baseY. maxY then counts height blocks upward from minY.
         */
        public int minY() { return baseY + ((type == WorkAreaType.KITCHEN || type == WorkAreaType.MINING) ? 1 : 0); }
        public int maxY() { return minY() + height - 1; }
        public int minZ() { return centerZ - (sizeZ / 2); }
        public int maxZ() { return minZ() + sizeZ - 1; }

        /**
         * The max corners get +1 because min and max are inclusive block coordinates, and the box
         * must cover the whole last block.
         */
        public AABB renderBounds() {
            return new AABB(minX(), minY(), minZ(), maxX() + 1.0D, maxY() + 1.0D, maxZ() + 1.0D);
        }

        public boolean allowsFarmer(UUID farmerUuid) {
            return allowsWorker(farmerUuid);
        }

        /**
         * allFarmers overrides the assigned set entirely. When it is false, an empty set admits
         * nobody.
         */
        public boolean allowsWorker(UUID workerUuid) {
            return allFarmers || assignedFarmers.contains(workerUuid);
        }

        /**
         * Returns a shifted copy only. Nothing is stored or checked for overlap until the copy is
         * passed to replaceArea.
         */
        public WorkArea moved(int dx, int dz) {
            return new WorkArea(id, owner, type, dimension, centerX + dx, baseY, centerZ + dz, sizeX, sizeZ, height, facing, name, selectedSeedId, allFarmers, assignedFarmers, hideFrame);
        }

        /**
         * Keeps the center, so the box grows or shrinks around it on both sides rather than from a
         * corner.
         */
        public WorkArea resized(int newSizeX, int newSizeZ) {
            return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, newSizeX, newSizeZ, height, facing, name, selectedSeedId, allFarmers, assignedFarmers, hideFrame);
        }

        public WorkArea resized(int newSizeX, int newSizeZ, int newHeight) {
            return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, newSizeX, newSizeZ, newHeight, facing, name, selectedSeedId, allFarmers, assignedFarmers, hideFrame);
        }

        public WorkArea withSelectedSeed(String seedId) {
            return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, sizeX, sizeZ, height, facing, name, seedId, allFarmers, assignedFarmers, hideFrame);
        }

        /**
         * The constructor copies farmerIds, so later changes to the passed set do not reach the
         * area, and null yields an empty set.
         */
        public WorkArea withAssignments(boolean useAllFarmers, Set<UUID> farmerIds) {
            return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, sizeX, sizeZ, height, facing, name, selectedSeedId, useAllFarmers, farmerIds, hideFrame);
        }

        public WorkArea withHideFrame(boolean hidden) {
            return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, sizeX, sizeZ, height, facing, name, selectedSeedId, allFarmers, assignedFarmers, hidden);
        }
        /**
         * Keeps newFacing only when its axis passes m_122479_ and otherwise substitutes NORTH, the
         * same rule createArea and load apply.
         */
        public WorkArea withFacing(Direction newFacing) { Direction horizontalFacing = newFacing.m_122434_().m_122479_() ? newFacing : Direction.NORTH; return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, sizeX, sizeZ, height, horizontalFacing, name, selectedSeedId, allFarmers, assignedFarmers, hideFrame); }

        /**
         * The constructor still sanitizes the new name, so blank input falls back to the default
         * name.
         */
        public WorkArea withName(String newName) { return new WorkArea(id, owner, type, dimension, centerX, baseY, centerZ, sizeX, sizeZ, height, facing, newName, selectedSeedId, allFarmers, assignedFarmers, hideFrame); }
    }

    /**
     * For example, FARM with id 3 gives "Farm Area #3". An id of 0 or below drops the suffix, and
     * a null type uses "Work Area".
     */
    public static String defaultAreaName(WorkAreaType type, int id) {
        String base = type == null ? "Work Area" : type.displayName();
        return id > 0 ? base + " #" + id : base;
    }

    /**
     * Strips control characters and trims the result. On a LUMBER area the exact names "Lumber
     * Area" and "Lumber Area #id" become the default, "Plantation #id". A blank result also gets
     * the default, and a longer one is cut to 48 characters.
     */
    public static String sanitizeAreaName(String value, WorkAreaType type, int id) {
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (type == WorkAreaType.LUMBER && (cleaned.equals("Lumber Area") || cleaned.equals("Lumber Area #" + id))) cleaned = defaultAreaName(type, id);
        if (cleaned.isBlank()) cleaned = defaultAreaName(type, id);
        if (cleaned.length() > 48) cleaned = cleaned.substring(0, 48);
        return cleaned;
    }

    /**
     * Obtains the instance stored under DATA_NAME, passing load and the no-argument constructor as
     * the two ways to produce it.
     */
    public static WorkAreaSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WorkAreaSavedData::load, WorkAreaSavedData::new, DATA_NAME);
    }

    /**
     * Filters the owner's areas to one dimension and returns an unmodifiable list in id order. An
     * unknown owner gives an empty list.
     */
    public List<WorkArea> getAreas(UUID owner, String dimension) {
        List<WorkArea> source = areasByOwner.get(owner);
        if (source == null || source.isEmpty()) return Collections.emptyList();
        List<WorkArea> result = new ArrayList<>();
        for (WorkArea area : source) if (area.dimension().equals(dimension)) result.add(area);
        result.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return List.copyOf(result);
    }

    /**
     * Searches every dimension of the owner and returns null when no area has this id.
     */
    public WorkArea findArea(UUID owner, int id) {
        for (WorkArea area : areasByOwner.getOrDefault(owner, Collections.emptyList())) if (area.id() == id) return area;
        return null;
    }

    /**
     * Returns null without storing the area when the owner already has MAX_AREAS_PER_PLAYER areas
     * or the new box overlaps an existing area; otherwise it stores the area and returns it.
     */
    public WorkArea createArea(UUID owner, WorkAreaType type, String dimension, int centerX, int baseY, int centerZ, Direction facing, int minBuildHeight) {
        List<WorkArea> areas = areasByOwner.computeIfAbsent(owner, ignored -> new ArrayList<>());
        if (areas.size() >= MAX_AREAS_PER_PLAYER) return null;
        // Takes the lowest unused id, so after area 2 is deleted from ids 1, 2 and 3, the next
        // area reuses 2.
        int id = 1;
        while (containsId(areas, id)) id++;
        Direction horizontalFacing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        final int initialSizeX = switch (type) {
            case FARM, ANIMAL_PEN, LUMBER -> MIN_HORIZONTAL_SIZE;
            case UPKEEP, STORAGE -> STORAGE_UPKEEP_SIZE_X;
            case KITCHEN, HOME -> GENERIC_HORIZONTAL_SIZE;
            case MINING -> MINING_DEFAULT_SIZE_X;
            default -> MIN_HORIZONTAL_SIZE;
        };
        final int initialSizeZ = switch (type) {
            case FARM, ANIMAL_PEN, LUMBER -> MIN_HORIZONTAL_SIZE;
            case UPKEEP, STORAGE -> STORAGE_UPKEEP_SIZE_Z;
            case HOME, KITCHEN -> GENERIC_HORIZONTAL_SIZE;
            case MINING -> MINING_DEFAULT_SIZE_Z;
            default -> MIN_HORIZONTAL_SIZE;
        };
        int resolvedCenterX = centerX;
        int resolvedCenterZ = centerZ;
        // Fishing areas hang downward from the clicked Y. Height is capped at FISHING_HEIGHT and
        // at the number of blocks down to minBuildHeight. For example, baseY -60 and
        // minBuildHeight -64 give height 5 and base -64, so the top stays at -60.
        int resolvedFishingHeight = type == WorkAreaType.FISHING ? Math.max(1, Math.min(FISHING_HEIGHT, baseY - minBuildHeight + 1)) : FISHING_HEIGHT;
        int resolvedBaseY = type == WorkAreaType.FISHING ? baseY - (resolvedFishingHeight - 1) : baseY;
        // Shift the center so the area extends forward and to the right of the clicked position.
        if (type == WorkAreaType.FARM || type == WorkAreaType.ANIMAL_PEN || type == WorkAreaType.LUMBER || type == WorkAreaType.FISHING || type == WorkAreaType.STORAGE || type == WorkAreaType.KITCHEN || type == WorkAreaType.HOME || type == WorkAreaType.MINING || type == WorkAreaType.UPKEEP) {
            // forwardSize is the size that lies along the facing axis, and rightSize is the one
            // along the right axis. Each offset moves the center so the clicked column becomes the
            // near corner. For example, size 9 with a positive step puts the center 4 ahead, so
            // the box spans the click through 8 ahead.
            Direction right = horizontalFacing.m_122427_();
            int forwardSize = horizontalFacing.m_122434_() == Direction.Axis.X ? initialSizeX : initialSizeZ;
            int rightSize = right.m_122434_() == Direction.Axis.X ? initialSizeX : initialSizeZ;
            resolvedCenterX = centerX + directionalCenterOffset(horizontalFacing.m_122429_(), forwardSize) + directionalCenterOffset(right.m_122429_(), rightSize);
            resolvedCenterZ = centerZ + directionalCenterOffset(horizontalFacing.m_122431_(), forwardSize) + directionalCenterOffset(right.m_122431_(), rightSize);
        }
        WorkArea area = new WorkArea(id, owner, type, dimension, resolvedCenterX, resolvedBaseY, resolvedCenterZ, initialSizeX, initialSizeZ,
                switch (type) {
                    case FISHING -> resolvedFishingHeight;
                    case MINING -> MINING_DEFAULT_HEIGHT;
                    case FARM -> FARM_HEIGHT;
                    case ANIMAL_PEN -> ANIMAL_PEN_HEIGHT;
                    case LUMBER -> LUMBER_HEIGHT;
                    case STORAGE, KITCHEN, UPKEEP -> STORAGE_KITCHEN_HEIGHT;
                    case HOME -> HOME_HEIGHT;
                },
                horizontalFacing, defaultAreaName(type, id), "", false, Set.of(), false);
        // Passing null ignores nothing, so the check covers every area of every owner in this
        // dimension.
        if (overlapsAny(area, null)) return null;
        areas.add(area);
        // Re-sorting keeps the list in id order even when a gap id was reused.
        areas.sort((a, b) -> Integer.compare(a.id(), b.id()));
        m_77762_();
        return area;
    }

    /**
     * Swaps in the stored area with the same id. It returns false and changes nothing when the
     * owner has no list, no area has that id, or the updated box overlaps another area. The area's
     * own old bounds are excluded from the overlap test.
     */
    public boolean replaceArea(UUID owner, WorkArea updated) {
        List<WorkArea> areas = areasByOwner.get(owner);
        if (areas == null) return false;
        if (overlapsAny(updated, updated)) return false;
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).id() == updated.id()) {
                areas.set(i, updated);
                m_77762_();
                return true;
            }
        }
        return false;
    }


    /**
     * Removes workerId from the assigned set of each of this owner's areas but keeps each
     * allFarmers flag, so areas with allFarmers set still admit the worker. Returns whether any
     * area changed, and m_77762_ runs only in that case.
     */
    public boolean unassignWorkerEverywhere(UUID owner, UUID workerId) {
        List<WorkArea> areas = areasByOwner.get(owner);
        if (areas == null || workerId == null) return false;
        boolean changed = false;
        for (int i = 0; i < areas.size(); i++) {
            WorkArea area = areas.get(i);
            if (!area.assignedFarmers().contains(workerId)) continue;
            Set<UUID> next = new HashSet<>(area.assignedFarmers());
            next.remove(workerId);
            areas.set(i, area.withAssignments(area.allFarmers(), next));
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    /**
     * Drops the owner's map entry once their last area is gone, which keeps empty owners out of
     * the saved tag.
     */
    public boolean deleteArea(UUID owner, int id) {
        List<WorkArea> areas = areasByOwner.get(owner);
        if (areas == null) return false;
        boolean removed = areas.removeIf(area -> area.id() == id);
        if (removed) {
            if (areas.isEmpty()) areasByOwner.remove(owner);
            m_77762_();
        }
        return removed;
    }

    /**
     * Scans all owners, not just the candidate's, so areas of different players cannot intersect.
     * selfToIgnore is matched by owner and id together.
     */
    public boolean overlapsAny(WorkArea candidate, WorkArea selfToIgnore) {
        for (List<WorkArea> ownerAreas : areasByOwner.values()) {
            for (WorkArea other : ownerAreas) {
                if (selfToIgnore != null && other.owner().equals(selfToIgnore.owner()) && other.id() == selfToIgnore.id()) continue;
                if (!other.dimension().equals(candidate.dimension())) continue;
                if (intersects(candidate, other)) return true;
            }
        }
        return false;
    }

    /**
     * Gives the distance from the clicked corner to the center along one axis, matching the
     * rounding in minX/maxX. With size 4, a positive step returns 2, which puts the corner at
     * minX; a negative step returns -1, which puts the corner at maxX, because minX is center-2
     * and maxX is center+1.
     */
    private static int directionalCenterOffset(int step, int size) {
        if (step > 0) return size / 2;
        if (step < 0) return -((size - 1) / 2);
        return 0;
    }

    /**
     * All three axes use inclusive bounds, so boxes that share even one block count as
     * overlapping. Boxes that only touch faces, such as maxX 4 against minX 5, do not.
     */
    private static boolean intersects(WorkArea a, WorkArea b) {
        return a.minX() <= b.maxX() && a.maxX() >= b.minX()
                && a.minY() <= b.maxY() && a.maxY() >= b.minY()
                && a.minZ() <= b.maxZ() && a.maxZ() >= b.minZ();
    }

    private static boolean containsId(List<WorkArea> areas, int id) {
        for (WorkArea area : areas) if (area.id() == id) return true;
        return false;
    }

    /**
     * Rebuilds the map from the Owners list. Owner entries without an Owner UUID are skipped, as
     * are areas with id 0 or below or a blank dimension; owners left with no areas are not added.
     */
    public static WorkAreaSavedData load(CompoundTag tag) {
        WorkAreaSavedData data = new WorkAreaSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) continue;
            UUID owner = ownerTag.m_128342_("Owner");
            List<WorkArea> areas = new ArrayList<>();
            ListTag areaTags = ownerTag.m_128437_("Areas", 10);
            for (int j = 0; j < areaTags.size(); j++) {
                CompoundTag areaTag = areaTags.m_128728_(j);
                int id = areaTag.m_128451_("Id");
                int typeOrdinal = areaTag.m_128451_("Type");
                String dimension = areaTag.m_128461_("Dimension");
                // A null result, or a facing whose axis fails m_122479_, becomes NORTH.
                Direction facing = Direction.m_122402_(areaTag.m_128461_("Facing"));
                if (facing == null || !facing.m_122434_().m_122479_()) facing = Direction.NORTH;
                if (id <= 0 || dimension.isBlank()) continue;
                Set<UUID> assigned = new HashSet<>();
                ListTag farmerTags = areaTag.m_128437_("AssignedFarmers", 10);
                for (int k = 0; k < farmerTags.size(); k++) {
                    CompoundTag farmerTag = farmerTags.m_128728_(k);
                    if (farmerTag.m_128403_("Farmer")) assigned.add(farmerTag.m_128342_("Farmer"));
                }
                // An out-of-range ordinal decodes as FARM. Because types are stored by ordinal,
                // reordering the WorkAreaType constants changes what saved areas load as.
                WorkAreaType type = WorkAreaType.byOrdinal(typeOrdinal);
                // A missing Height reads as FARM_HEIGHT before each type's rule applies. Farm,
                // storage, kitchen, upkeep and home heights are fixed; fishing is clamped to 1..9
                // and mining to 3..8; pen and lumber are raised to at least 9.
                int storedHeight = areaTag.m_128441_("Height") ? areaTag.m_128451_("Height") : FARM_HEIGHT;
                int resolvedHeight = switch (type) {
                    case FARM -> FARM_HEIGHT;
                    case FISHING -> Math.max(1, Math.min(FISHING_HEIGHT, storedHeight));
                    case MINING -> Math.max(MINING_MIN_HEIGHT, Math.min(MINING_MAX_HEIGHT, storedHeight));
                    case ANIMAL_PEN -> Math.max(ANIMAL_PEN_HEIGHT, storedHeight);
                    case LUMBER -> Math.max(LUMBER_HEIGHT, storedHeight);
                    case STORAGE, KITCHEN, UPKEEP -> STORAGE_KITCHEN_HEIGHT;
                    case HOME -> HOME_HEIGHT;
                };
                // Stored sizes are floored at 1 here and kept as the old sizes for the recentering
                // below.
                int oldSizeX = Math.max(1, areaTag.m_128451_("SizeX"));
                int oldSizeZ = Math.max(1, areaTag.m_128451_("SizeZ"));
                // Only mining, clamped to 3..32, and the default branch for farm, pen and lumber,
                // raised to at least 9, keep their stored sizes. The other types get fixed sizes.
                int resolvedSizeX = switch (type) {
                    case FISHING -> MIN_HORIZONTAL_SIZE;
                    case STORAGE, UPKEEP -> STORAGE_UPKEEP_SIZE_X;
                    case MINING -> Math.max(MINING_MIN_HORIZONTAL_SIZE, Math.min(MINING_MAX_HORIZONTAL_SIZE, oldSizeX));
                    case KITCHEN, HOME -> GENERIC_HORIZONTAL_SIZE;
                    default -> Math.max(MIN_HORIZONTAL_SIZE, oldSizeX);
                };
                int resolvedSizeZ = switch (type) {
                    case FISHING -> MIN_HORIZONTAL_SIZE;
                    case STORAGE, UPKEEP -> STORAGE_UPKEEP_SIZE_Z;
                    case MINING -> Math.max(MINING_MIN_HORIZONTAL_SIZE, Math.min(MINING_MAX_HORIZONTAL_SIZE, oldSizeZ));
                    case KITCHEN, HOME -> GENERIC_HORIZONTAL_SIZE;
                    default -> Math.max(MIN_HORIZONTAL_SIZE, oldSizeZ);
                };
                int resolvedBaseY = areaTag.m_128451_("BaseY");
                int resolvedCenterX = areaTag.m_128451_("CenterX");
                int resolvedCenterZ = areaTag.m_128451_("CenterZ");
                // For these fixed-size types, the stored center is walked back to the clicked
                // corner using the old sizes and then re-offset with the new ones, so the corner
                // stays put. For example, with a forward step of +1 on X, old sizeX 9 and new
                // sizeX 4, the center moves from corner+4 to corner+2.
                if (type == WorkAreaType.STORAGE || type == WorkAreaType.KITCHEN || type == WorkAreaType.HOME || type == WorkAreaType.UPKEEP) {
                    Direction right = facing.m_122427_();
                    int oldForwardSize = facing.m_122434_() == Direction.Axis.X ? oldSizeX : oldSizeZ;
                    int oldRightSize = right.m_122434_() == Direction.Axis.X ? oldSizeX : oldSizeZ;
                    int cornerX = resolvedCenterX - directionalCenterOffset(facing.m_122429_(), oldForwardSize) - directionalCenterOffset(right.m_122429_(), oldRightSize);
                    int cornerZ = resolvedCenterZ - directionalCenterOffset(facing.m_122431_(), oldForwardSize) - directionalCenterOffset(right.m_122431_(), oldRightSize);
                    int newForwardSize = facing.m_122434_() == Direction.Axis.X ? resolvedSizeX : resolvedSizeZ;
                    int newRightSize = right.m_122434_() == Direction.Axis.X ? resolvedSizeX : resolvedSizeZ;
                    resolvedCenterX = cornerX + directionalCenterOffset(facing.m_122429_(), newForwardSize) + directionalCenterOffset(right.m_122429_(), newRightSize);
                    resolvedCenterZ = cornerZ + directionalCenterOffset(facing.m_122431_(), newForwardSize) + directionalCenterOffset(right.m_122431_(), newRightSize);
                }
                // A missing AllFarmers flag loads as true, and a missing Name reads as empty, so
                // the constructor gives it the default name.
                areas.add(new WorkArea(id, owner, type, dimension,
                        resolvedCenterX,
                        resolvedBaseY,
                        resolvedCenterZ,
                        resolvedSizeX,
                        resolvedSizeZ,
                        resolvedHeight,
                        facing,
                        areaTag.m_128461_("Name"),
                        areaTag.m_128461_("SelectedSeed"),
                        !areaTag.m_128441_("AllFarmers") || areaTag.m_128471_("AllFarmers"),
                        assigned,
                        areaTag.m_128471_("HideFrame")));
            }
            if (!areas.isEmpty()) {
                areas.sort((a, b) -> Integer.compare(a.id(), b.id()));
                data.areasByOwner.put(owner, areas);
            }
        }
        return data;
    }

    /**
     * Writes the layout that load reads: one Owners entry per owner holding its Areas list, the
     * type as its ordinal, the facing as the string load parses back, and each assigned worker as
     * a compound under Farmer.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, List<WorkArea>> entry : areasByOwner.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", entry.getKey());
            ListTag areaTags = new ListTag();
            for (WorkArea area : entry.getValue()) {
                CompoundTag areaTag = new CompoundTag();
                areaTag.m_128405_("Id", area.id());
                areaTag.m_128405_("Type", area.type().ordinal());
                areaTag.m_128359_("Dimension", area.dimension());
                areaTag.m_128405_("CenterX", area.centerX());
                areaTag.m_128405_("BaseY", area.baseY());
                areaTag.m_128405_("CenterZ", area.centerZ());
                areaTag.m_128405_("SizeX", area.sizeX());
                areaTag.m_128405_("SizeZ", area.sizeZ());
                // Height is written as stored, although load overrides it for the fixed-height
                // types.
                areaTag.m_128405_("Height", area.height());
                areaTag.m_128359_("Facing", area.facing().m_122433_());
                areaTag.m_128359_("Name", area.name());
                areaTag.m_128359_("SelectedSeed", area.selectedSeedId());
                areaTag.m_128379_("AllFarmers", area.allFarmers());
                areaTag.m_128379_("HideFrame", area.hideFrame());
                ListTag farmerTags = new ListTag();
                for (UUID farmer : area.assignedFarmers()) {
                    CompoundTag farmerTag = new CompoundTag();
                    farmerTag.m_128362_("Farmer", farmer);
                    farmerTags.add(farmerTag);
                }
                areaTag.m_128365_("AssignedFarmers", farmerTags);
                areaTags.add(areaTag);
            }
            ownerTag.m_128365_("Areas", areaTags);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }
}
