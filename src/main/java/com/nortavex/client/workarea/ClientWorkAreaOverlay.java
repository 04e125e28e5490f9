/*
 * Draws a world-space outline and a small HUD panel for whichever work-area marker entity the
 * player is looking at, using area data received in WorkAreaDataPacket. setAreas stores an
 * immutable copy of the entries in one shared static list, and clear empties it; render and
 * renderHud both read that list. Each draw call runs findFocusedMarker to pick the nearest
 * looked-at marker of five entity classes. It then finds the entry whose id and type ordinal both
 * match, so equal ids of different types stay apart. The outline uses a color per type, or stepped
 * boxes for mining stairs.
 */
package com.nortavex.client.workarea;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.entity.AnimalPenMarkerEntity;
import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.FishingAreaMarkerEntity;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.entity.LumberAreaMarkerEntity;
import com.nortavex.network.WorkAreaDataPacket;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class ClientWorkAreaOverlay {
    /**
     * Limits the marker search in two ways: the box around the player is padded by this amount,
     * and both the squared-distance filter and isLookingAtMarker reject markers farther than 20
     * blocks from the eye.
     */
    private static final double OUTLINE_FOCUS_RANGE = 20.0D;
    /**
     * Base distance in blocks allowed between the view ray and a marker; isLookingAtMarker widens
     * it with distance.
     */
    private static final double LOOK_TOLERANCE = 0.72D;
    private static final float DETAILS_HUD_SCALE = 0.75F;

    /**
     * Shared by render and renderHud and replaced whole on each update, never changed in place, so
     * a draw always sees one consistent list.
     */
    private static List<WorkAreaDataPacket.AreaEntry> areas = List.of();

    private ClientWorkAreaOverlay() {
    }

    public static void setAreas(List<WorkAreaDataPacket.AreaEntry> newAreas, int selectedId) {
        // List.copyOf makes an immutable copy, so later changes to the caller's list do not reach
        // the overlay; it throws if the list or any entry is null.
        areas = List.copyOf(newAreas);
    }

    public static void setTargetPreview(BlockPos target) {
    }

    public static void setSelectedAreaId(int selectedId) {
    }

    public static void clear() {
        areas = List.of();
    }

    public static void render(RenderLevelStageEvent event) {
        // The outline is drawn at a single render stage; events for every other stage return here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (areas.isEmpty() || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        FocusedMarker focused = findFocusedMarker(minecraft);
        if (focused == null) {
            return;
        }
        WorkAreaDataPacket.AreaEntry focusedArea = null;
        // Matches on both id and type ordinal, because a marker only carries the id within its own
        // type.
        for (WorkAreaDataPacket.AreaEntry area : areas) {
            if (area.id() == focused.areaId() && area.typeOrdinal() == focused.typeOrdinal()) {
                focusedArea = area;
                break;
            }
        }
        if (focusedArea == null || focusedArea.hideFrame()) {
            return;
        }
        WorkAreaDataPacket.AreaEntry markedArea = focusedArea;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the negated camera
        // position to put them relative to the camera.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110504_());
        // The box is padded by 0.006 on every side so its lines are not hidden inside the faces of
        // the blocks at the area edge.
        AABB box = areaBounds(markedArea).m_82400_(0.006D);
        // Mining areas with stairs get per-step boxes instead of one box; all other types pick an
        // RGB color, and any unlisted type falls back to green.
        if (markedArea.typeOrdinal() == WorkAreaType.MINING.ordinal() && markedArea.miningStairs()) {
            renderMiningStairFrame(poseStack, vertexConsumer, markedArea);
        } else if (markedArea.typeOrdinal() == WorkAreaType.ANIMAL_PEN.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 1.0F, 0.62F, 0.20F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.LUMBER.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.25F, 0.82F, 0.32F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.FISHING.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.20F, 0.60F, 1.0F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.STORAGE.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.78F, 0.58F, 0.28F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.KITCHEN.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 1.0F, 0.36F, 0.20F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.HOME.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.72F, 0.45F, 1.0F, 1.0F);
        } else if (markedArea.typeOrdinal() == WorkAreaType.UPKEEP.ordinal()) {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.95F, 0.82F, 0.25F, 1.0F);
        } else {
            LevelRenderer.m_109646_(poseStack, vertexConsumer, box, 0.25F, 1.0F, 0.25F, 1.0F);
        }
        // Flushes the lines for this render type at once, before the pose is popped, so they are
        // drawn with the shifted pose.
        bufferSource.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    private static void renderMiningStairFrame(PoseStack poseStack, VertexConsumer vertexConsumer,
                                               WorkAreaDataPacket.AreaEntry area) {
        // Falls back to NORTH when the stored facing does not resolve to a horizontal axis, since
        // the stair walks along X or Z.
        Direction forward = Direction.m_122407_(area.facing2D());
        if (!forward.m_122434_().m_122479_()) {
            forward = Direction.NORTH;
        }
        Direction right = forward.m_122427_();
        // The extent along the walking direction picks sizeX or sizeZ by axis; for example, facing
        // east uses sizeX as the step count.
        int forwardSize = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int sideSize = right.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        // Finds the corner block where the stair starts: the area center minus the center offset
        // along the forward and side directions.
        int startX = area.centerX()
                - directionalCenterOffset(forward.m_122429_(), forwardSize)
                - directionalCenterOffset(right.m_122429_(), sideSize);
        int startZ = area.centerZ()
                - directionalCenterOffset(forward.m_122431_(), forwardSize)
                - directionalCenterOffset(right.m_122431_(), sideSize);
        int entranceWalkY = area.baseY() + 1;
        // Draws at least one step, even when the forward size is zero or negative.
        int steps = Math.max(1, forwardSize);

        for (int i = 0; i < steps; i++) {
            // Step i sits i + 1 blocks above or below the entrance walk level and i + 1 blocks
            // forward; with forwardSize 3 going down from baseY 64, the steps are at y 64, 63 and
            // 62.
            int y = entranceWalkY + (area.miningStairsDown() ? -(i + 1) : i + 1);
            int x = startX + forward.m_122429_() * (i + 1);
            int z = startZ + forward.m_122431_() * (i + 1);
            // Spans the full side width from the step's first block; Math.max keeps a side size of
            // zero from reaching backwards.
            int secondX = x + right.m_122429_() * Math.max(0, sideSize - 1);
            int secondZ = z + right.m_122431_() * Math.max(0, sideSize - 1);
            double minX = Math.min(x, secondX);
            double minZ = Math.min(z, secondZ);
            double maxX = Math.max(x, secondX) + 1.0D;
            double maxZ = Math.max(z, secondZ) + 1.0D;
            // Each step box is 4 blocks tall, counted up from the step's y.
            AABB stepBox = new AABB(minX, y, minZ, maxX, y + 4.0D, maxZ).m_82400_(0.006D);
            LevelRenderer.m_109646_(poseStack, vertexConsumer, stepBox, 0.25F, 1.0F, 0.25F, 1.0F);
        }
    }

    /**
     * Gives how far the start corner lies from the center along an axis, so the two halves of an
     * even size split the same way as in areaBounds. For size 4, a positive step gives 2 and a
     * negative step gives -1; for size 5 they give 2 and -2.
     */
    private static int directionalCenterOffset(int step, int size) {
        if (step > 0) {
            return size / 2;
        }
        if (step < 0) {
            return -((size - 1) / 2);
        }
        return 0;
    }

    public static void renderHud(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns early unless the world and player exist, f_91080_ is null, the f_92062_ option
        // flag is off and some areas are loaded.
        if (graphics == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_ || areas.isEmpty()) {
            return;
        }

        FocusedMarker focused = findFocusedMarker(minecraft);
        if (focused == null) {
            return;
        }
        WorkAreaDataPacket.AreaEntry area = null;
        for (WorkAreaDataPacket.AreaEntry existing : areas) {
            if (existing.id() == focused.areaId() && existing.typeOrdinal() == focused.typeOrdinal()) {
                area = existing;
                break;
            }
        }
        if (area == null) {
            return;
        }

        int x = 7;
        int y = 8;
        int lineHeight = minecraft.f_91062_.f_92710_ + 2;
        // Line wrap width is a third of the m_91268_ width, kept between 150 and 260.
        int maxLineWidth = Math.min(260, Math.max(150, minecraft.m_91268_().m_85445_() / 3));
        List<FormattedCharSequence> lines = new ArrayList<>();
        WorkAreaType type = WorkAreaType.byOrdinal(area.typeOrdinal());
        String title = hudAreaName(area, type);
        lines.addAll(minecraft.f_91062_.m_92923_(Component.m_237113_(title), maxLineWidth));
        for (WorkAreaDataPacket.DetailEntry detail : area.details()) {
            lines.addAll(minecraft.f_91062_.m_92923_(
                    Component.m_237113_(detail.label() + " : " + detail.value()), maxLineWidth));
        }
        if (lines.isEmpty()) {
            return;
        }

        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, minecraft.f_91062_.m_92724_(line));
        }
        // The panel is sized in unscaled pixels, because the background is drawn before the 0.75
        // scale is applied. For example, text 200 wide gives ceil(210 * 0.75) = 158, and three
        // lines with lineHeight 11 give ceil(41 * 0.75) = 31.
        int panelWidth = Math.max(1, (int) Math.ceil((Math.min(maxLineWidth, width) + 10) * DETAILS_HUD_SCALE));
        int panelHeight = Math.max(1, (int) Math.ceil((lines.size() * lineHeight + 8) * DETAILS_HUD_SCALE));
        // Always evaluates to 3; the background starts this far up and left of the text origin.
        int panelPadding = Math.max(2, Math.round(3.0F));

        graphics.m_280509_(x - panelPadding, y - panelPadding, x - panelPadding + panelWidth,
                y - panelPadding + panelHeight, 0x90000000);

        // Scaling happens inside a push/pop pair so the 0.75 scale does not affect later HUD
        // drawing; the text is drawn from (7, 8) in scaled units.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(DETAILS_HUD_SCALE, DETAILS_HUD_SCALE, 1.0F);
        int drawY = 0;
        for (int i = 0; i < lines.size(); i++) {
            // The title line is white and the detail lines are light grey.
            int color = i == 0 ? 0xFFFFFFFF : 0xFFE0E0E0;
            graphics.m_280649_(minecraft.f_91062_, lines.get(i), 0, drawY, color, true);
            drawY += lineHeight;
        }
        graphics.m_280168_().m_85849_();
    }

    private static String hudAreaName(WorkAreaDataPacket.AreaEntry area, WorkAreaType type) {
        // A null or whitespace-only name is treated as empty, which makes the title fall back to
        // the type's display name.
        String configured = area.name() == null ? "" : area.name().trim();
        String generatedDefault = type.displayName() + " #" + area.id();
        // A name that matches the default pattern "<type display name> #<id>" is also shortened to
        // the display name alone. For example, if the display name is Farm, an area with id 3
        // named "Farm #3" shows as Farm.
        if (configured.isBlank() || configured.equals(generatedDefault)) {
            return type.displayName();
        }
        return configured;
    }

    private static FocusedMarker findFocusedMarker(Minecraft minecraft) {
        Vec3 eye = minecraft.f_91074_.m_146892_();
        Vec3 look = minecraft.f_91074_.m_20154_().m_82541_();
        // Each marker class is searched on its own, with the same alive and squared-range filter
        // and a small upward aim offset: 0.25 for farm, 0.20 for pen and 0.22 for the rest. Each
        // search keeps the nearest marker that passes the look test.
        AABB search = minecraft.f_91074_.m_20191_().m_82400_(OUTLINE_FOCUS_RANGE);
        FocusedMarker farm = minecraft.f_91073_.m_6443_(FarmMarkerEntity.class, search,
                        marker -> marker.m_6084_()
                                && eye.m_82557_(marker.m_20182_()) <= OUTLINE_FOCUS_RANGE * OUTLINE_FOCUS_RANGE).stream()
                .filter(marker -> isLookingAtMarker(eye, look, marker.m_20182_().m_82520_(0.0D, 0.25D, 0.0D)))
                .min(Comparator.comparingDouble(marker -> eye.m_82557_(marker.m_20182_())))
                .map(marker -> new FocusedMarker(marker.getAreaId(), WorkAreaType.FARM.ordinal(), marker.m_20182_()))
                .orElse(null);
        FocusedMarker pen = minecraft.f_91073_.m_6443_(AnimalPenMarkerEntity.class, search,
                        marker -> marker.m_6084_()
                                && eye.m_82557_(marker.m_20182_()) <= OUTLINE_FOCUS_RANGE * OUTLINE_FOCUS_RANGE).stream()
                .filter(marker -> isLookingAtMarker(eye, look, marker.m_20182_().m_82520_(0.0D, 0.20D, 0.0D)))
                .min(Comparator.comparingDouble(marker -> eye.m_82557_(marker.m_20182_())))
                .map(marker -> new FocusedMarker(marker.getAreaId(), WorkAreaType.ANIMAL_PEN.ordinal(), marker.m_20182_()))
                .orElse(null);
        FocusedMarker lumber = minecraft.f_91073_.m_6443_(LumberAreaMarkerEntity.class, search,
                        marker -> marker.m_6084_()
                                && eye.m_82557_(marker.m_20182_()) <= OUTLINE_FOCUS_RANGE * OUTLINE_FOCUS_RANGE).stream()
                .filter(marker -> isLookingAtMarker(eye, look, marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D)))
                .min(Comparator.comparingDouble(marker -> eye.m_82557_(marker.m_20182_())))
                .map(marker -> new FocusedMarker(marker.getAreaId(), WorkAreaType.LUMBER.ordinal(), marker.m_20182_()))
                .orElse(null);
        FocusedMarker fishing = minecraft.f_91073_.m_6443_(FishingAreaMarkerEntity.class, search,
                        marker -> marker.m_6084_()
                                && eye.m_82557_(marker.m_20182_()) <= OUTLINE_FOCUS_RANGE * OUTLINE_FOCUS_RANGE).stream()
                .filter(marker -> isLookingAtMarker(eye, look, marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D)))
                .min(Comparator.comparingDouble(marker -> eye.m_82557_(marker.m_20182_())))
                .map(marker -> new FocusedMarker(marker.getAreaId(), WorkAreaType.FISHING.ordinal(), marker.m_20182_()))
                .orElse(null);
        FocusedMarker generic = minecraft.f_91073_.m_6443_(GenericWorkAreaMarkerEntity.class, search,
                        marker -> marker.m_6084_()
                                && eye.m_82557_(marker.m_20182_()) <= OUTLINE_FOCUS_RANGE * OUTLINE_FOCUS_RANGE).stream()
                .filter(marker -> isLookingAtMarker(eye, look, marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D)))
                .min(Comparator.comparingDouble(marker -> eye.m_82557_(marker.m_20182_())))
                .map(marker -> new FocusedMarker(marker.getAreaId(), marker.getAreaTypeOrdinal(), marker.m_20182_()))
                .orElse(null);

        // Folds the five candidates down to the closest one to the eye. On equal distance the
        // earlier one is kept, so the order is farm, pen, lumber, fishing, then generic.
        FocusedMarker nearest = nearer(eye, farm, pen);
        nearest = nearer(eye, nearest, lumber);
        nearest = nearer(eye, nearest, fishing);
        return nearer(eye, nearest, generic);
    }

    private static FocusedMarker nearer(Vec3 eye, FocusedMarker first, FocusedMarker second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Compares squared distances, which gives the same order as true distances without a
        // square root.
        return eye.m_82557_(first.position()) <= eye.m_82557_(second.position()) ? first : second;
    }

    // True when the marker lies close to the view ray; the allowed offset grows slightly with distance.
    private static boolean isLookingAtMarker(Vec3 eye, Vec3 look, Vec3 markerPosition) {
        Vec3 toMarker = markerPosition.m_82546_(eye);
        double distance = toMarker.m_82553_();
        // Rejects a marker at the eye itself, where no direction exists, and any marker beyond the
        // focus range.
        if (distance <= 0.001D || distance > OUTLINE_FOCUS_RANGE) {
            return false;
        }
        // Projects the marker onto the view direction; this is a true distance along the ray only
        // because the caller normalizes look.
        double along = toMarker.m_82526_(look);
        // Markers behind the player, or exactly beside them, never count.
        if (along <= 0.0D) {
            return false;
        }
        Vec3 closest = eye.m_82549_(look.m_82490_(along));
        // At 20 blocks the allowed offset is 0.72 + 0.24 = 0.96 blocks, compared squared against
        // the closest point on the ray.
        double tolerance = LOOK_TOLERANCE + distance * 0.012D;
        return closest.m_82557_(markerPosition) <= tolerance * tolerance;
    }

    private static AABB areaBounds(WorkAreaDataPacket.AreaEntry area) {
        // Integer division places the extra block of an odd size on the high side: a center of 10
        // with size 5 spans 8 to 13 (exclusive).
        int minX = area.centerX() - area.sizeX() / 2;
        int minZ = area.centerZ() - area.sizeZ() / 2;
        // Kitchen and mining areas start one block above baseY; every other type starts at baseY.
        int minY = area.baseY()
                + (area.typeOrdinal() == WorkAreaType.KITCHEN.ordinal()
                || area.typeOrdinal() == WorkAreaType.MINING.ordinal() ? 1 : 0);
        return new AABB(minX, minY, minZ, minX + area.sizeX(), minY + area.height(), minZ + area.sizeZ());
    }

    private record FocusedMarker(int areaId, int typeOrdinal, Vec3 position) {
    }
}
