/*
 * Draws a two-tab faction screen. On the diplomacy tab the viewer picks a relation to each other
 * faction, and the choice goes to the server as a packet. On the conquer tab a chunk map shows
 * discovered terrain, territory borders, claim and expand previews, and a right-click menu that
 * sends claim, delete or expand requests. The constructor turns the packet into hash lookups that
 * every per-frame check reads. Rendering and input both get the view from mapContext, which fixes
 * the centre lazily on first use, and from mapLayout, so drawn positions and hit tests agree.
 * Terrain tiles live in a static access-ordered cache that outlives each screen and is emptied
 * when the session object changes.
 */
package com.nortavex.client.screen;

import com.nortavex.NortaVex;
import com.nortavex.faction.FactionRelation;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.FactionTerritoryActionPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SetFactionRelationPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class FactionDiplomacyScreen extends Screen {

    /**
     * Only the diplomacy tab keeps the search box. Switching through setTab also drops any map
     * selection and open menu.
     */
    private enum Tab {
        DIPLOMACY,
        CONQUER
    }

    private static final int WIDTH = 300;
    private static final int HEIGHT = 360;
    private static final int PAD = 10;
    private static final int TAB_Y = 26;
    private static final int TAB_W = 132;
    private static final int TAB_H = 18;
    private static final int SEARCH_Y = 50;
    private static final int LIST_Y = 74;
    private static final int LIST_W = 280;
    private static final int LIST_H = 244;
    /**
     * Six rows of 36 px make 216 px, which fits inside the list's 236 px interior (LIST_H minus 4
     * px padding on each side).
     */
    private static final int ROW_HEIGHT = 36;
    private static final int VISIBLE_RELATIONS = 6;
    /**
     * Each tile is drawn 22 px wide, leaving a 2 px gap. The three tiles together span 72 px from
     * relationStartX, and relationHit uses the same span.
     */
    private static final int RELATION_TILE = 24;
    private static final int MAP_PANEL_INSET = 2;
    /**
     * The map panel starts 3 px above the search row. The search box is hidden on the conquer tab,
     * so the map takes that space too.
     */
    private static final int MAP_PANEL_Y = SEARCH_Y - 3;
    /**
     * Leaves room below the map for the separator at HEIGHT - 37 and the Back button at HEIGHT -
     * 29. With the insets, the map interior is 292 x 270 px.
     */
    private static final int MAP_PANEL_BOTTOM_GAP = 39;
    /**
     * Pixels per chunk for each zoom step. At the default 25 px the 292 px wide map spans about
     * 11.7 chunks.
     */
    private static final int[] ZOOM_CELL_SIZES = {21, 25, 31};
    private static final int DEFAULT_ZOOM_INDEX = 1;
    /**
     * Each loaded chunk is sampled on a 4 x 4 grid, one sample per 4 x 4 block cell, at block
     * offsets 2, 6, 10 and 14.
     */
    private static final int TERRAIN_SAMPLES = 4;
    /**
     * Caps how many loaded chunks are sampled in one frame. While dragging the cap is 0, so only
     * fallback tiles are built.
     */
    private static final int MAX_TERRAIN_BUILDS_PER_FRAME = 2;
    private static final int MAX_TERRAIN_CACHE_TILES = 768;
    private static final int UNDISCOVERED_MAP_COLOR = 0xFF101010;
    private static final int CHUNK_GRID_COLOR = 0x806F6F6F;
    private static final int TERRITORY_FRAME_THICKNESS = 2;
    private static final int CONTEXT_W = 104;
    /**
     * The third constructor argument makes iteration order follow access, so get() refreshes an
     * entry. removeEldestEntry drops the least recently used tile once there are more than 768.
     * The map is static, so tiles survive closing and reopening the screen.
     */
    private static final Map<ChunkKey, TerrainTile> CLIENT_TERRAIN_CACHE =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChunkKey, TerrainTile> eldest) {
                    return size() > MAX_TERRAIN_CACHE_TILES;
                }
            };
    /**
     * The session object the cache was last filled for. It is compared by reference in
     * terrainCache.
     */
    private static Object terrainCacheSessionIdentity;

    private final FactionDataPacket data;
    private final FactionDataPacket.Entry own;
    /**
     * Chunk keys hold the dimension string, so the same x/z in two dimensions stay distinct.
     */
    private final Set<ChunkKey> discoveredLookup = new HashSet<>();
    /**
     * Maps each claimed chunk to its faction. If two entries list the same chunk, the one later in
     * data.factions() wins because put overwrites.
     */
    private final Map<ChunkKey, FactionDataPacket.Entry> territoryOwnerLookup = new HashMap<>();
    /**
     * The subset of claimed chunks whose faction id equals own.id(). ownsChunk and the expansion
     * checks read it.
     */
    private final Set<ChunkKey> ownTerritoryLookup = new HashSet<>();
    /**
     * Reset at the start of each renderConquerMap and decremented only when a loaded chunk is
     * actually sampled.
     */
    private int terrainBuildBudget;

    private Tab activeTab = Tab.DIPLOMACY;
    private EditBox searchBox;
    private Button diplomacyTabButton, conquerTabButton;
    private Button setTerritoryButton, deleteTerritoryButton, expandTerritoryButton;
    /**
     * Index of the first visible row in the filtered list. The search lambda resets it to 0, and
     * render and scroll clamp it to [0, size - 6].
     */
    private int firstRelation;
    private int zoomIndex = DEFAULT_ZOOM_INDEX;
    /**
     * Set once by initializeMapView. After that the dimension and centre only change by dragging,
     * or by being copied from a previous screen.
     */
    private boolean mapViewInitialized;
    private String mapDimension = "";
    private int viewCenterX;
    private int viewCenterZ;
    /**
     * Drag state. The start mouse position and start centre let the drag handler recompute the
     * shift from the total displacement instead of summing deltas.
     */
    private boolean draggingMap;
    private double dragStartMouseX;
    private double dragStartMouseY;
    private int dragStartCenterX;
    private int dragStartCenterZ;
    /**
     * The menu is open only together with a non-null selectedChunk. Every close path clears both.
     */
    private boolean territoryMenuOpen;
    private HoveredChunk selectedChunk;
    private int contextMenuX;
    private int contextMenuY;
    /**
     * Frame count, total and worst render time of the conquer tab, flushed to the log every 300
     * frames.
     */
    private int mapPerfFrames;
    private long mapPerfAccumulatedNs;
    private long mapPerfMaxNs;

    public FactionDiplomacyScreen(FactionDataPacket data, FactionDataPacket.Entry own) {
        // Starts with the default tab, zoom and an uninitialised map view.
        this(data, own, null);
    }

    /**
     * Copying tab, zoom and map view from previous lets a rebuilt screen with fresh data keep the
     * viewer's place. Search text, scroll row, selection and menu are not carried over.
     */
    public FactionDiplomacyScreen(FactionDataPacket data, FactionDataPacket.Entry own, FactionDiplomacyScreen previous) {
        super(Component.m_237113_("Diplomacy"));
        this.data = data;
        this.own = own;
        if (previous != null) {
            this.activeTab = previous.activeTab;
            this.zoomIndex = previous.zoomIndex;
            this.mapViewInitialized = previous.mapViewInitialized;
            this.mapDimension = previous.mapDimension;
            this.viewCenterX = previous.viewCenterX;
            this.viewCenterZ = previous.viewCenterZ;
        }

        // Building the sets once turns every discovery and ownership test during rendering into a
        // hash lookup instead of a scan of the packet.
        for (FactionDataPacket.DiscoveryChunkEntry chunk : data.discoveredChunks()) {
            discoveredLookup.add(new ChunkKey(chunk.dimension(), chunk.x(), chunk.z()));
        }
        for (FactionDataPacket.Entry entry : data.factions()) {
            for (FactionDataPacket.TerritoryChunkEntry chunk : entry.territoryChunks()) {
                ChunkKey key = new ChunkKey(chunk.dimension(), chunk.x(), chunk.z());
                territoryOwnerLookup.put(key, entry);
                // own must be non-null here. Its id decides which claimed chunks also go into
                // ownTerritoryLookup.
                if (entry.id().equals(own.id())) ownTerritoryLookup.add(key);
            }
        }
    }

    @Override
    protected void m_7856_() {
        // The panel origin uses the same formula as render and each input handler, so widget
        // positions and hit tests match what is drawn.
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;

        diplomacyTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Diplomacy"), b -> setTab(Tab.DIPLOMACY))
                .m_252987_(x + PAD, y + TAB_Y, TAB_W, TAB_H).m_253136_());
        conquerTabButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Conquer"), b -> setTab(Tab.CONQUER))
                .m_252987_(x + WIDTH - PAD - TAB_W, y + TAB_Y, TAB_W, TAB_H).m_253136_());

        searchBox = new EditBox(this.f_96547_, x + PAD + 2, y + SEARCH_Y, LIST_W - 4, TAB_H, Component.m_237113_("Search Factions"));
        searchBox.m_94199_(32);
        searchBox.m_257771_(Component.m_237113_("Search...").m_130940_(ChatFormatting.DARK_GRAY));
        // The lambda puts the list back to its first row, so a new query never starts scrolled
        // past its shorter result.
        searchBox.m_94151_(ignored -> firstRelation = 0);
        this.m_142416_(searchBox);

        // The three territory buttons are created at 0,0. updateContextMenuButtons moves them to
        // the menu and sets their flags every frame.
        setTerritoryButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Set Territory"),
                        b -> sendTerritoryAction(FactionTerritoryActionPacket.Action.CLAIM))
                .m_252987_(0, 0, 90, 20).m_253136_());
        deleteTerritoryButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Delete"),
                        b -> sendTerritoryAction(FactionTerritoryActionPacket.Action.DELETE))
                .m_252987_(0, 0, 90, 20).m_253136_());
        expandTerritoryButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Expand"),
                        b -> sendTerritoryAction(FactionTerritoryActionPacket.Action.EXPAND))
                .m_252987_(0, 0, 90, 20).m_253136_());

        // Back opens FactionDetailScreen with the same data and own entry as this screen.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"),
                        b -> { if (this.f_96541_ != null) this.f_96541_.m_91152_(new FactionDetailScreen(data, own, true)); })
                .m_252987_(x + WIDTH - 104, y + HEIGHT - 29, 92, 20).m_253136_());
        // Applies the tab-dependent flags now that every widget exists.
        updateTabWidgets();
    }

    private void setTab(Tab tab) {
        // A null tab falls back to DIPLOMACY. Closing the menu, clearing the selection and
        // stopping the drag keeps map state from acting on the other tab.
        this.activeTab = tab == null ? Tab.DIPLOMACY : tab;
        this.territoryMenuOpen = false;
        this.selectedChunk = null;
        this.draggingMap = false;
        updateTabWidgets();
    }

    /**
     * The null checks let this run from zoomIn or zoomOut before m_7856_ has created the widgets.
     * Each tab button gets f_93623_ = false while its own tab is shown.
     */
    private void updateTabWidgets() {
        boolean conquer = activeTab == Tab.CONQUER;
        if (searchBox != null) searchBox.f_93624_ = !conquer;
        if (diplomacyTabButton != null) diplomacyTabButton.f_93623_ = activeTab != Tab.DIPLOMACY;
        if (conquerTabButton != null) conquerTabButton.f_93623_ = activeTab != Tab.CONQUER;
        updateContextMenuButtons();
    }

    private void updateContextMenuButtons() {
        // context is computed only when the menu is visible. Each chain below starts with the
        // button's f_93624_, so a null context or selection is never read when the menu is hidden.
        boolean visible = activeTab == Tab.CONQUER && territoryMenuOpen && selectedChunk != null;
        MapContext context = visible ? mapContext() : null;
        int buttonX = contextMenuX + 7;
        int firstButtonY = contextMenuY + 19;
        if (setTerritoryButton != null) {
            setTerritoryButton.m_252865_(buttonX);
            setTerritoryButton.m_253211_(firstButtonY);
            // Set Territory and Delete share the first slot. own.hasTerritory() makes exactly one
            // of them visible at a time.
            setTerritoryButton.f_93624_ = visible && !own.hasTerritory();
            // Claiming needs the leader, faction access, enough NPC members, and a discovered and
            // unclaimed 5 x 5 area around the selected chunk. sendTerritoryAction checks the same
            // list again.
            setTerritoryButton.f_93623_ = setTerritoryButton.f_93624_ && isLeaderViewer() && own.viewerCanFactionAccess()
                    && factionNpcCount() >= data.territoryRequiredNpcs()
                    && isDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z())
                    && initialClaimAreaDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z())
                    && initialClaimAreaFree(context.dimension(), selectedChunk.x(), selectedChunk.z());
        }
        if (deleteTerritoryButton != null) {
            deleteTerritoryButton.m_252865_(buttonX);
            deleteTerritoryButton.m_253211_(firstButtonY);
            deleteTerritoryButton.f_93624_ = visible && own.hasTerritory();
            // Delete needs the leader and a selected chunk that belongs to the viewer's faction.
            // It does not check faction access.
            deleteTerritoryButton.f_93623_ = deleteTerritoryButton.f_93624_ && isLeaderViewer()
                    && ownsChunk(context.dimension(), selectedChunk.x(), selectedChunk.z());
        }
        if (expandTerritoryButton != null) {
            expandTerritoryButton.m_252865_(buttonX);
            // Expand sits 23 px below the first slot: 20 px of button plus a 3 px gap.
            expandTerritoryButton.m_253211_(firstButtonY + 23);
            expandTerritoryButton.f_93624_ = visible && own.hasTerritory();
            // Expand needs faction access but not leadership, plus the checks in canExpandClient.
            expandTerritoryButton.f_93623_ = expandTerritoryButton.f_93624_ && own.viewerCanFactionAccess()
                    && canExpandClient(context.dimension(), selectedChunk.x(), selectedChunk.z());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Timing runs only on the conquer tab. The 0 start value is what later skips recording.
        final long mapPerfStartNs = activeTab == Tab.CONQUER ? System.nanoTime() : 0L;
        this.m_280273_(graphics);
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        // Order matters: background, panel, tab body, then super draws the widgets over the map,
        // and tooltips come last so they cover everything.
        FactionHubScreen.drawPanel(graphics, x, y, WIDTH, HEIGHT);
        drawCenteredNoShadow(graphics, activeTab == Tab.DIPLOMACY ? "Diplomacy List of Factions" : "Conquer Territory",
                x + WIDTH / 2, y + 8, 0xFF303030);
        FactionListScreen.drawSeparator(graphics, x + PAD - 2, y + 21, x + WIDTH - PAD + 2);

        if (activeTab == Tab.DIPLOMACY) renderDiplomacyList(graphics, x, y, mouseX, mouseY);
        else renderConquerMap(graphics, x, y, mouseX, mouseY);

        FactionListScreen.drawSeparator(graphics, x + PAD - 2, y + HEIGHT - 37, x + WIDTH - PAD + 2);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (activeTab == Tab.DIPLOMACY) renderRelationTooltip(graphics, x, y, mouseX, mouseY);
        else {
            renderTerritoryActionTooltip(graphics, mouseX, mouseY);
            if (mapPerfStartNs != 0L) recordMapRenderPerformance(System.nanoTime() - mapPerfStartNs);
        }
    }

    /**
     * Example: 300 frames totalling 450,000,000 ns log avgRenderMs=1.500. After logging, all three
     * counters restart from zero.
     */
    private void recordMapRenderPerformance(long elapsedNs) {
        mapPerfFrames++;
        mapPerfAccumulatedNs += elapsedNs;
        mapPerfMaxNs = Math.max(mapPerfMaxNs, elapsedNs);
        if (mapPerfFrames < 300) return;
        final double avgMs = (mapPerfAccumulatedNs / 1_000_000D) / mapPerfFrames;
        final double maxMs = mapPerfMaxNs / 1_000_000D;
        NortaVex.LOGGER.info(
                "[Perf][ConquerMap] avgRenderMs={} maxRenderMs={} frames={} zoomCell={} discovered={} territory={} terrainCache={} dragging={}",
                String.format(Locale.ROOT, "%.3f", avgMs),
                String.format(Locale.ROOT, "%.3f", maxMs),
                mapPerfFrames,
                ZOOM_CELL_SIZES[zoomIndex],
                discoveredLookup.size(),
                territoryOwnerLookup.size(),
                CLIENT_TERRAIN_CACHE.size(),
                draggingMap);
        mapPerfFrames = 0;
        mapPerfAccumulatedNs = 0L;
        mapPerfMaxNs = 0L;
    }

    private void renderDiplomacyList(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelX = x + PAD, panelY = y + LIST_Y;
        FactionCreationScreen.drawInset(graphics, panelX, panelY, LIST_W, LIST_H);
        // The filtered list is rebuilt every frame, so clamping firstRelation here covers a list
        // that shrank, for example after new data or a narrower search. With 10 results the
        // largest first row is 4.
        List<FactionDataPacket.Entry> others = filteredFactions();
        int maxFirst = Math.max(0, others.size() - VISIBLE_RELATIONS);
        firstRelation = Math.max(0, Math.min(maxFirst, firstRelation));
        // rowW is 267, which leaves the right strip for the scrollbar at LIST_W - 8.
        int innerX = panelX + 4, innerY = panelY + 4, rowW = LIST_W - 13;
        graphics.m_280588_(innerX, innerY, panelX + LIST_W - 4, panelY + LIST_H - 4);
        for (int row = 0; row < VISIBLE_RELATIONS; row++) {
            int index = firstRelation + row;
            if (index >= others.size()) break;
            FactionDataPacket.Entry entry = others.get(index);
            int rowY = innerY + row * ROW_HEIGHT;
            // The last pixel row of each row is left out, matching the 1 px gap between row
            // backgrounds.
            boolean hovered = mouseX >= innerX && mouseX < innerX + rowW && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 1;
            graphics.m_280509_(innerX, rowY, innerX + rowW, rowY + ROW_HEIGHT - 1, hovered ? 0xFF4A4A4A : 0xFF3E3E3E);
            graphics.m_280509_(innerX + 1, rowY + 1, innerX + rowW - 1, rowY + ROW_HEIGHT - 2, hovered ? 0xFF555555 : 0xFF464646);
            FactionListScreen.drawBannerPatternFrameless(graphics, entry.banner(), innerX + 5, rowY + 3, 27, 30);

            // Relation tiles are anchored to the right edge; the name is trimmed to the space left of them.
            int relationStartX = innerX + rowW - RELATION_TILE * 3 - 4;
            int nameX = innerX + 42, nameWidth = Math.max(30, relationStartX - nameX - 5);
            String name = this.f_96547_.m_92834_(entry.name(), nameWidth);
            graphics.m_280056_(this.f_96547_, name, nameX, rowY + 14, 0xFFFFFFFF, false);
            // The order FRIENDLY, NEUTRAL, WAR must match relationHit, which maps tile index 0, 1,
            // 2 to the same relations.
            drawRelationTile(graphics, relationStartX, rowY + 6, FactionRelation.FRIENDLY, entry.relationToViewer(), new ItemStack(Items.f_42740_));
            drawRelationTile(graphics, relationStartX + RELATION_TILE, rowY + 6, FactionRelation.NEUTRAL, entry.relationToViewer(), new ItemStack(Items.f_42516_));
            drawRelationTile(graphics, relationStartX + RELATION_TILE * 2, rowY + 6, FactionRelation.WAR, entry.relationToViewer(), new ItemStack(Items.f_42383_));
        }
        graphics.m_280618_();
        if (others.isEmpty()) {
            // Blank or whitespace-only search text counts as no search, so the message then says
            // there are no other factions at all.
            String message = searchBox != null && !searchBox.m_94155_().isBlank() ? "No matching Factions." : "No other Factions.";
            drawCenteredNoShadow(graphics, message, panelX + LIST_W / 2, panelY + LIST_H / 2 - 4, 0xFF5A5A5A);
        }
        // The scrollbar appears only when more than six factions match.
        if (others.size() > VISIBLE_RELATIONS) drawScrollbar(graphics, panelX + LIST_W - 8, panelY + 4, 4, LIST_H - 8, others.size(), VISIBLE_RELATIONS, firstRelation);
    }

    private void drawRelationTile(GuiGraphics graphics, int x, int y, FactionRelation relation, FactionRelation selected, ItemStack icon) {
        // The tile matching the entry's current relation gets a border in relationColor and
        // lighter fills. The other two get a dark border.
        boolean active = relation == selected;
        int border = active ? relationColor(relation) : 0xFF1E1E1E;
        graphics.m_280509_(x, y, x + RELATION_TILE - 2, y + RELATION_TILE - 2, border);
        graphics.m_280509_(x + 2, y + 2, x + RELATION_TILE - 4, y + RELATION_TILE - 4, active ? 0xFFC6C6C6 : 0xFF777777);
        graphics.m_280509_(x + 3, y + 3, x + RELATION_TILE - 5, y + RELATION_TILE - 5, active ? 0xFF9F9F9F : 0xFF8A8A8A);
        graphics.m_280480_(icon, x + 3, y + 3);
    }

    private void renderConquerMap(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // The budget is set before any tile lookup so the per-frame cap applies to this frame
        // only.
        terrainBuildBudget = draggingMap ? 0 : MAX_TERRAIN_BUILDS_PER_FRAME;
        MapContext context = mapContext();
        MapLayout layout = mapLayout(x, y);
        FactionCreationScreen.drawInset(graphics, layout.x() - MAP_PANEL_INSET, layout.y() - MAP_PANEL_INSET,
                layout.width() + MAP_PANEL_INSET * 2, layout.height() + MAP_PANEL_INSET * 2);
        graphics.m_280588_(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height());
        graphics.m_280509_(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), UNDISCOVERED_MAP_COLOR);

        // One extra chunk on each side covers cells that are only partly visible, because the
        // centre chunk is offset by half a cell. At 25 px: ceil(292 / 50) + 1 = 7, so 15 columns
        // and, from ceil(270 / 50) + 1 = 7, 15 rows are visited.
        int radiusX = (int) Math.ceil(layout.width() / (2.0D * layout.cell())) + 1;
        int radiusZ = (int) Math.ceil(layout.height() / (2.0D * layout.cell())) + 1;
        for (int chunkZ = context.centerZ() - radiusZ; chunkZ <= context.centerZ() + radiusZ; chunkZ++) {
            for (int chunkX = context.centerX() - radiusX; chunkX <= context.centerX() + radiusX; chunkX++) {
                int cellX = chunkScreenX(layout, context, chunkX);
                int cellY = chunkScreenY(layout, context, chunkZ);
                drawMapChunk(graphics, context.dimension(), chunkX, chunkZ, cellX, cellY, layout.cell());
            }
        }

        HoveredChunk hover = hoveredChunk(layout, context, mouseX, mouseY);
        // While the menu is open the selected chunk stays previewed, whatever the mouse is over.
        HoveredChunk previewChunk = territoryMenuOpen && selectedChunk != null ? selectedChunk : hover;
        if (previewChunk != null && isDiscovered(context.dimension(), previewChunk.x(), previewChunk.z())) {
            // Without territory the preview is the 5 x 5 claim area. Its colour depends on
            // leadership, full discovery and the area being free. The NPC and access checks appear
            // only on the button and its tooltip.
            if (!own.hasTerritory()) {
                boolean valid = isLeaderViewer()
                        && initialClaimAreaDiscovered(context.dimension(), previewChunk.x(), previewChunk.z())
                        && initialClaimAreaFree(context.dimension(), previewChunk.x(), previewChunk.z());
                // Both preview colours have 0x88 alpha so the terrain below stays visible.
                int preview = valid ? 0x8855FF55 : 0x88FF5555;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        fillChunkOverlay(graphics, layout, context,
                                previewChunk.x() + dx, previewChunk.z() + dz, preview, true);
                    }
                }
            } else if (!ownsChunk(context.dimension(), previewChunk.x(), previewChunk.z())) {
                boolean valid = canExpandClient(context.dimension(), previewChunk.x(), previewChunk.z());
                fillChunkOverlay(graphics, layout, context, previewChunk.x(), previewChunk.z(),
                        valid ? 0x8855FF55 : 0x88FF5555, true);
            }
        }

        // The grid and borders are drawn after the overlays so they stay visible over the preview.
        drawChunkGrid(graphics, layout, context);
        drawVisibleTerritoryFrames(graphics, layout, context);
        if (selectedChunk != null) drawChunkOutline(graphics, layout, context, selectedChunk.x(), selectedChunk.z(), 0xFF55FFFF);
        drawPlayerBlip(graphics, layout, context);
        graphics.m_280618_();

        // The menu frame is drawn here. Its buttons come from super in the main render, after this
        // frame, so they appear on top of it.
        if (territoryMenuOpen && selectedChunk != null) renderTerritoryContextMenu(graphics);
        // Called every frame so button positions and enabled state follow the current selection
        // and data.
        updateContextMenuButtons();
    }

    private void drawMapChunk(GuiGraphics graphics, String dimension, int chunkX, int chunkZ, int cellX, int cellY, int cell) {
        // Undiscovered chunks are skipped and keep the dark background fill.
        if (!isDiscovered(dimension, chunkX, chunkZ)) return;
        drawTerrainTile(graphics, dimension, chunkX, chunkZ, cellX, cellY, cell);
    }

    private void drawChunkGrid(GuiGraphics graphics, MapLayout layout, MapContext context) {
        int cell = layout.cell();
        int left = layout.x();
        int top = layout.y();
        int right = layout.x() + layout.width();
        int bottom = layout.y() + layout.height();
        int originX = chunkScreenX(layout, context, context.centerX());
        // The loops walk firstX into the range (left - cell, left]. Example: left 4, origin 137,
        // cell 25 gives -13, so the first line inside the map is at 12.
        int firstX = originX;
        while (firstX > left) firstX -= cell;
        while (firstX + cell <= left) firstX += cell;
        for (int gridX = firstX; gridX < right; gridX += cell) {
            graphics.m_280509_(gridX, top, gridX + 1, bottom, CHUNK_GRID_COLOR);
        }
        int originY = chunkScreenY(layout, context, context.centerZ());
        int firstY = originY;
        while (firstY > top) firstY -= cell;
        while (firstY + cell <= top) firstY += cell;
        for (int gridY = firstY; gridY < bottom; gridY += cell) {
            graphics.m_280509_(left, gridY, right, gridY + 1, CHUNK_GRID_COLOR);
        }
    }

    private void drawTerrainTile(GuiGraphics graphics, String dimension, int chunkX, int chunkZ, int cellX, int cellY, int cell) {
        TerrainTile tile = terrainTile(dimension, chunkX, chunkZ);
        int samples = tile.samples();
        for (TerrainRun run : tile.runs()) {
            // Integer division spreads the cell over the samples without gaps. For cell 25 and 4
            // samples the boundaries are 0, 6, 12, 18, 25, giving widths 6, 6, 6, 7.
            int x0 = cellX + (run.startSample() * cell) / samples;
            int x1 = cellX + (run.endSample() * cell) / samples;
            int y0 = cellY + (run.row() * cell) / samples;
            int y1 = cellY + ((run.row() + 1) * cell) / samples;
            // Skips runs that round to zero width or height.
            if (x1 <= x0 || y1 <= y0) continue;
            graphics.m_280509_(x0, y0, x1, y1, run.color());
        }
    }

    private Map<ChunkKey, TerrainTile> terrainCache() {
        // The identity is m_91403_() when non-null, otherwise the f_91073_ field. A null identity
        // leaves the cache as it is.
        Object sessionIdentity = null;
        if (this.f_96541_ != null) {
            sessionIdentity = this.f_96541_.m_91403_() != null
                    ? this.f_96541_.m_91403_() : this.f_96541_.f_91073_;
        }
        // A new identity by reference empties the shared cache, so tiles sampled for one session
        // are not drawn in another.
        if (sessionIdentity != null && terrainCacheSessionIdentity != sessionIdentity) {
            CLIENT_TERRAIN_CACHE.clear();
            terrainCacheSessionIdentity = sessionIdentity;
        }
        return CLIENT_TERRAIN_CACHE;
    }

    private TerrainTile terrainTile(String dimension, int chunkX, int chunkZ) {
        Map<ChunkKey, TerrainTile> cache = terrainCache();
        ChunkKey key = new ChunkKey(dimension, chunkX, chunkZ);
        TerrainTile cached = cache.get(key);
        // A cached fallback tile is replaced by a sampled one once the budget and a loaded chunk
        // allow it. A cached sampled tile is never resampled, so later block changes do not show
        // until the entry is evicted or cleared.
        if (cached != null) {
            if (!cached.sampledTerrain() && terrainBuildBudget > 0
                    && canSampleLoadedTerrain(dimension, chunkX, chunkZ)) {
                TerrainTile loaded = sampleLoadedTerrain(dimension, chunkX, chunkZ);
                if (loaded != null) {
                    terrainBuildBudget--;
                    cache.put(key, loaded);
                    return loaded;
                }
            }
            return cached;
        }
        final TerrainTile tile;
        // Budget is spent only when sampling succeeds. A fallback tile is still cached so a later
        // frame can upgrade it.
        if (terrainBuildBudget > 0 && canSampleLoadedTerrain(dimension, chunkX, chunkZ)) {
            TerrainTile loaded = sampleLoadedTerrain(dimension, chunkX, chunkZ);
            if (loaded != null) {
                terrainBuildBudget--;
                tile = loaded;
            } else {
                tile = fallbackTerrainTile(dimension, chunkX, chunkZ);
            }
        } else {
            tile = fallbackTerrainTile(dimension, chunkX, chunkZ);
        }
        cache.put(key, tile);
        return tile;
    }

    private boolean canSampleLoadedTerrain(String dimension, int chunkX, int chunkZ) {
        // Sampling needs a level whose dimension string equals the map dimension and whose m_7232_
        // check passes for the chunk.
        return this.f_96541_ != null && this.f_96541_.f_91073_ != null
                && dimension.equals(this.f_96541_.f_91073_.m_46472_().m_135782_().toString())
                && this.f_96541_.f_91073_.m_7232_(chunkX, chunkZ);
    }

    private TerrainTile sampleLoadedTerrain(String dimension, int chunkX, int chunkZ) {
        // Re-checks so a direct call on an unsuitable chunk returns null instead of reading the
        // level.
        if (!canSampleLoadedTerrain(dimension, chunkX, chunkZ)) return null;
        int[] colors = new int[TERRAIN_SAMPLES * TERRAIN_SAMPLES];
        int[] heights = new int[colors.length];
        for (int sampleZ = 0; sampleZ < TERRAIN_SAMPLES; sampleZ++) {
            for (int sampleX = 0; sampleX < TERRAIN_SAMPLES; sampleX++) {
                // Example: chunkX -1 and sampleX 0 give block -16 + 2 = -14. The offsets stay
                // inside the chunk for negative coordinates too.
                int blockX = chunkX * 16 + ((sampleX * 16 + 8) / TERRAIN_SAMPLES);
                int blockZ = chunkZ * 16 + ((sampleZ * 16 + 8) / TERRAIN_SAMPLES);
                int top = this.f_96541_.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
                int index = sampleZ * TERRAIN_SAMPLES + sampleX;
                heights[index] = top;
                // Reads the block one below the height value, but never below the level's
                // m_141937_() value.
                int blockY = Math.max(this.f_96541_.f_91073_.m_141937_(), top - 1);
                BlockPos pos = new BlockPos(blockX, blockY, blockZ);
                BlockState state = this.f_96541_.f_91073_.m_8055_(pos);
                MapColor mapColor = state.m_284242_(this.f_96541_.f_91073_, pos);
                // Forces full alpha so the run colours are opaque.
                colors[index] = mapColor.m_284280_(MapColor.Brightness.NORMAL) | 0xFF000000;
            }
        }
        // A second pass, because shading needs all heights first. Each sample is compared with the
        // one north of it (the previous row). Row 0 compares with itself and stays unshaded.
        for (int sampleZ = 0; sampleZ < TERRAIN_SAMPLES; sampleZ++) {
            for (int sampleX = 0; sampleX < TERRAIN_SAMPLES; sampleX++) {
                int index = sampleZ * TERRAIN_SAMPLES + sampleX;
                int northIndex = sampleZ > 0 ? index - TERRAIN_SAMPLES : index;
                int heightDelta = heights[index] - heights[northIndex];
                // Example: heights 70 against 67 to the north give a delta of 3, so +12
                // brightness. A difference of 1 or less leaves the colour as sampled.
                int elevationShade = heightDelta > 1 ? 12 : heightDelta < -1 ? -12 : 0;
                colors[index] = shade(colors[index], elevationShade);
            }
        }
        return createTerrainTile(TERRAIN_SAMPLES, colors, true);
    }

    private TerrainTile fallbackTerrainTile(String dimension, int chunkX, int chunkZ) {
        final int[] palette;
        // The palette is picked by a substring of the dimension string. Any other dimension uses
        // the last palette.
        if (dimension.contains("nether")) {
            palette = new int[] {0xFF702F28, 0xFF843A30, 0xFF5B2A25, 0xFF8E5035, 0xFF4A3A35};
        } else if (dimension.contains("the_end")) {
            palette = new int[] {0xFFE3DCA1, 0xFFD2CC95, 0xFFC4BF8A, 0xFFE8E2AA, 0xFFB6B385};
        } else {
            palette = new int[] {0xFF6F8F53, 0xFF5F7F49, 0xFF4F7390, 0xFFB7A26A, 0xFF8B8274, 0xFF786044, 0xFF4F7448};
        }
        // The hash depends only on dimension, coordinates and salt, so a chunk gets the same
        // fallback colour every frame.
        long hash = mapHash(dimension, chunkX, chunkZ, 103);
        int base = palette[Math.floorMod(hash, palette.length)];
        // floorMod of a value in 0..12 minus 6 gives a brightness change from -6 to +6.
        int amount = Math.floorMod(hash >>> 24, 13) - 6;
        // A single-sample tile flagged as not sampled, so terrainTile keeps trying to replace it.
        return createTerrainTile(1, new int[] {shade(base, amount)}, false);
    }

    /**
     * Compresses each row into runs of equal colour. Example: row colours A A B B give runs [0,2)
     * A and [2,4) B. colors must hold samples x samples entries.
     */
    private static TerrainTile createTerrainTile(int samples, int[] colors, boolean sampledTerrain) {
        List<TerrainRun> runs = new ArrayList<>();
        for (int row = 0; row < samples; row++) {
            int rowOffset = row * samples;
            int runStart = 0;
            int runColor = colors[rowOffset];
            // The loop runs to samples inclusive so the last run of each row is always flushed.
            for (int sampleX = 1; sampleX <= samples; sampleX++) {
                boolean endRun = sampleX == samples || colors[rowOffset + sampleX] != runColor;
                if (!endRun) continue;
                runs.add(new TerrainRun(row, runStart, sampleX, runColor));
                if (sampleX < samples) {
                    runStart = sampleX;
                    runColor = colors[rowOffset + sampleX];
                }
            }
        }
        // List.copyOf gives an unmodifiable list, which suits tiles shared through the static
        // cache.
        return new TerrainTile(samples, List.copyOf(runs), sampledTerrain);
    }

    private void drawPlayerBlip(GuiGraphics graphics, MapLayout layout, MapContext context) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        // The blip is drawn only when the player's dimension string equals the map dimension.
        if (!context.dimension().equals(this.f_96541_.f_91074_.m_9236_().m_46472_().m_135782_().toString())) return;
        // Position in fractional chunks. Example: block x 40 is 2.5 chunks. With centre chunk 0
        // (midpoint 0.5) and 25 px cells, the blip lands 50 px right of the map centre.
        double playerChunkX = this.f_96541_.f_91074_.m_20185_() / 16.0D;
        double playerChunkZ = this.f_96541_.f_91074_.m_20189_() / 16.0D;
        // The + 0.5 moves to the middle of the centre chunk, because chunkScreenX centres that
        // chunk's cell on the layout centre.
        double centerChunkX = context.centerX() + 0.5D;
        double centerChunkZ = context.centerZ() + 0.5D;
        double px = layout.centerX() + (playerChunkX - centerChunkX) * layout.cell();
        double py = layout.centerY() + (playerChunkZ - centerChunkZ) * layout.cell();
        boolean onMap = px >= layout.x() + 2 && px < layout.x() + layout.width() - 2
                && py >= layout.y() + 2 && py < layout.y() + layout.height() - 2;
        // The marker is clamped 3 px inside the map so an off-map player still shows at the edge,
        // with a greyer fill from onMap.
        int markerX = (int) Math.round(Math.max(layout.x() + 3, Math.min(layout.x() + layout.width() - 4, px)));
        int markerY = (int) Math.round(Math.max(layout.y() + 3, Math.min(layout.y() + layout.height() - 4, py)));
        int outline = 0xFF1A1A1A;
        int fill = onMap ? 0xFFFFFFFF : 0xFFBFBFBF;
        graphics.m_280509_(markerX - 2, markerY - 2, markerX + 3, markerY + 3, outline);
        graphics.m_280509_(markerX - 1, markerY - 1, markerX + 2, markerY + 2, fill);

        final double radians = Math.toRadians(this.f_96541_.f_91074_.m_146908_());
        // Each component rounds to -1, 0 or 1, and they cannot both be 0. The heading dot
        // therefore sits 3 px from the marker in one of eight directions.
        final int dx = (int) Math.round(-Math.sin(radians));
        final int dz = (int) Math.round(Math.cos(radians));
        int headX = markerX + dx * 3;
        int headY = markerY + dz * 3;
        graphics.m_280509_(headX - 1, headY - 1, headX + 2, headY + 2, outline);
        graphics.m_280509_(headX, headY, headX + 1, headY + 1, fill);
    }

    private static long mapHash(String dimension, int x, int z, int salt) {
        // Folds dimension, x, z and salt into one value with fixed constants, then mixHash spreads
        // the bits. Equal inputs always give equal output.
        long hash = 0xcbf29ce484222325L;
        hash ^= dimension == null ? 0L : dimension.hashCode();
        hash *= 0x100000001b3L;
        hash ^= (long) x * 341873128712L;
        hash *= 0x100000001b3L;
        hash ^= (long) z * 132897987541L;
        hash ^= (long) salt * 2654435769L;
        return mixHash(hash);
    }

    /**
     * Alternating right shifts and multiplications make every input bit affect the low bits that
     * floorMod reads.
     */
    private static long mixHash(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * Adds amount to each RGB channel, clamped to 0..255, and keeps alpha. Example: 0xFF6F8F53
     * with -6 becomes 0xFF69894D.
     */
    private static int shade(int argb, int amount) {
        int a = (argb >>> 24) & 255;
        int r = Math.max(0, Math.min(255, ((argb >>> 16) & 255) + amount));
        int g = Math.max(0, Math.min(255, ((argb >>> 8) & 255) + amount));
        int b = Math.max(0, Math.min(255, (argb & 255) + amount));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * With territory the menu holds Delete and Expand: 19 px title, 20 px button, 3 px gap, 20 px
     * button, 3 px margin = 65. Otherwise it is 19 + 20 + 3 = 42.
     */
    private int contextMenuHeight() { return own.hasTerritory() ? 65 : 42; }

    /**
     * Only the frame and title are drawn here. The buttons are widgets drawn by super.
     */
    private void renderTerritoryContextMenu(GuiGraphics graphics) {
        int menuH = contextMenuHeight();
        FactionCreationScreen.drawInset(graphics, contextMenuX, contextMenuY, CONTEXT_W, menuH);
        drawCenteredNoShadow(graphics, "Territory", contextMenuX + CONTEXT_W / 2, contextMenuY + 6, 0xFFFFFFFF);
    }

    private boolean isInsideContextMenu(int x, int y, double mouseX, double mouseY) {
        // A closed menu has no area, so every point is outside it.
        if (!territoryMenuOpen || selectedChunk == null) return false;
        int menuH = contextMenuHeight();
        return mouseX >= contextMenuX && mouseX < contextMenuX + CONTEXT_W
                && mouseY >= contextMenuY && mouseY < contextMenuY + menuH;
    }

    private void renderRelationTooltip(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        RelationHit hit = relationHit(x, y, mouseX, mouseY);
        if (hit == null) return;
        // The switch covers all three relations with no default branch.
        String detail = switch (hit.relation()) {
            case FRIENDLY -> "Friendly: no friendly fire; no territorial threats";
            case NEUTRAL -> "Neutral: no default threats; damage can trigger retaliation";
            case WAR -> "War: hostile Faction entities";
        };
        graphics.m_280557_(this.f_96547_, Component.m_237113_(detail), mouseX, mouseY);
    }

    // The button's bounds alone: an inactive button still shows what it is missing.
    private static boolean isOverButton(Button button, int mouseX, int mouseY) {
        return mouseX >= button.m_252754_() && mouseX < button.m_252754_() + button.m_5711_()
                && mouseY >= button.m_252907_() && mouseY < button.m_252907_() + button.m_93694_();
    }

    private void renderTerritoryActionTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only a visible Set Territory or Expand button gets a tooltip. Delete has none.
        if (!territoryMenuOpen || selectedChunk == null || activeTab != Tab.CONQUER) return;
        MapContext context = mapContext();
        if (setTerritoryButton != null && setTerritoryButton.f_93624_ && isOverButton(setTerritoryButton, mouseX, mouseY)) {
            // Each requirement becomes a green check or a red cross line, so the viewer sees
            // exactly which condition blocks the claim.
            int currentNpcs = factionNpcCount(), requiredNpcs = data.territoryRequiredNpcs();
            boolean explored = initialClaimAreaDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z());
            boolean free = initialClaimAreaFree(context.dimension(), selectedChunk.x(), selectedChunk.z());
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_("Set Territory \u2014 5x5 chunks").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Cost: " + data.territoryClaimEmeraldCost() + " Emeralds").m_130940_(ChatFormatting.YELLOW));
            lines.add(requirementLine("Faction Leader", isLeaderViewer()));
            lines.add(requirementLine("Faction Access", own.viewerCanFactionAccess()));
            lines.add(requirementLine("Faction NPCs: " + currentNpcs + " / " + requiredNpcs, currentNpcs >= requiredNpcs));
            lines.add(requirementLine("Explore complete 5x5 area", explored));
            lines.add(requirementLine("5x5 area is unclaimed", free));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        } else if (expandTerritoryButton != null && expandTerritoryButton.f_93624_
                && isOverButton(expandTerritoryButton, mouseX, mouseY)) {
            int nextExpansion = own.territoryExpansionCount() + 1;
            // The cost grows linearly with the next expansion number. Example: base 64 and 2 done
            // gives 64 x 3 = 192. The long product is clamped to 0..Integer.MAX_VALUE so large
            // values cannot wrap.
            long rawCost = (long) data.territoryExpansionBaseCost() * nextExpansion;
            int cost = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, rawCost));
            boolean discovered = isDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z());
            boolean unclaimed = territoryOwner(context.dimension(), selectedChunk.x(), selectedChunk.z()) == null;
            // The same layer and adjacency test used by canExpandClient, shown as its own line.
            boolean connectedLayer = expansionTopologyValidClient(context.dimension(), selectedChunk.x(), selectedChunk.z());
            boolean underCap = own.territoryExpansionCount() < data.territoryMaxExpansions();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_("Expand Territory").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Cost: " + cost + " Emeralds").m_130940_(ChatFormatting.YELLOW));
            lines.add(Component.m_237113_("Expansion: " + nextExpansion + " / " + data.territoryMaxExpansions()).m_130940_(ChatFormatting.GRAY));
            lines.add(requirementLine("Faction Access", own.viewerCanFactionAccess()));
            lines.add(requirementLine("Expansion limit available", underCap));
            lines.add(requirementLine("Selected chunk explored", discovered));
            lines.add(requirementLine("Selected chunk unclaimed", unclaimed));
            lines.add(requirementLine("Connected / current layer complete", connectedLayer));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    private Component requirementLine(String text, boolean met) {
        // Prefixes a check mark or a cross and colours the line green or red.
        return Component.m_237113_((met ? "\u2713 " : "\u2715 ") + text).m_130940_(met ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private int factionNpcCount() {
        int count = 0;
        // Members whose player() is false are counted as NPCs.
        for (FactionDataPacket.MemberEntry member : own.members()) if (!member.player()) count++;
        return count;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (this.f_96543_ - WIDTH) / 2, y = (this.f_96544_ - HEIGHT) / 2;
        // A left click outside an open menu only closes it and is consumed, so it neither presses
        // a widget nor starts a drag. A click inside falls through to super so the menu buttons
        // still work.
        if (activeTab == Tab.CONQUER && button == 0 && territoryMenuOpen && !isInsideContextMenu(x, y, mouseX, mouseY)) {
            territoryMenuOpen = false;
            selectedChunk = null;
            draggingMap = false;
            updateContextMenuButtons();
            return true;
        }
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (activeTab == Tab.DIPLOMACY && button == 0) {
            RelationHit hit = relationHit(x, y, (int) mouseX, (int) mouseY);
            // Clicking a tile needs faction access. It sends the relation's ordinal even when that
            // relation is already selected.
            if (hit != null && own.viewerCanFactionAccess()) {
                ModNetwork.CHANNEL.sendToServer(new SetFactionRelationPacket(hit.faction().id(), hit.relation().ordinal()));
                return true;
            }
        }
        if (activeTab == Tab.CONQUER) {
            // Clicks inside the menu that no button took are swallowed so they do not reach the
            // map below.
            if (territoryMenuOpen && isInsideContextMenu(x, y, mouseX, mouseY)) return true;
            MapContext context = mapContext();
            MapLayout layout = mapLayout(x, y);
            HoveredChunk hover = hoveredChunk(layout, context, (int) mouseX, (int) mouseY);
            if (button == 1 && hover != null) {
                selectedChunk = hover;
                territoryMenuOpen = true;
                draggingMap = false;
                int menuH = contextMenuHeight();
                // The menu is clamped inside the map. Example: map x 4, width 292 gives maxX = 4 +
                // 292 - 104 = 192, so a right click at x 250 opens the menu at 192.
                int minX = layout.x(), maxX = Math.max(minX, layout.x() + layout.width() - CONTEXT_W);
                int minY = layout.y(), maxY = Math.max(minY, layout.y() + layout.height() - menuH);
                contextMenuX = Math.max(minX, Math.min(maxX, (int) Math.round(mouseX)));
                contextMenuY = Math.max(minY, Math.min(maxY, (int) Math.round(mouseY)));
                updateContextMenuButtons();
                return true;
            }
            // A left click on the map only records the drag start. The view moves in the drag
            // handler.
            if (button == 0 && hover != null) {
                draggingMap = true;
                dragStartMouseX = mouseX;
                dragStartMouseY = mouseY;
                dragStartCenterX = viewCenterX;
                dragStartCenterZ = viewCenterZ;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (activeTab == Tab.CONQUER && draggingMap && button == 0) {
            int cell = ZOOM_CELL_SIZES[zoomIndex];
            // The shift is in whole chunks from the total displacement since the press, so
            // rounding never drifts. Example: cell 25 and the mouse 40 px left of the start gives
            // 1.6, rounded to 2, so the centre moves 2 chunks east. Dragging right moves it west.
            int shiftX = (int) Math.round((dragStartMouseX - mouseX) / cell);
            int shiftZ = (int) Math.round((dragStartMouseY - mouseY) / cell);
            viewCenterX = dragStartCenterX + shiftX;
            viewCenterZ = dragStartCenterZ + shiftZ;
            // The menu closes only once the view has moved at least one chunk, so small movements
            // keep it open.
            if (shiftX != 0 || shiftZ != 0) {
                territoryMenuOpen = false;
                selectedChunk = null;
                updateContextMenuButtons();
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends the drag and consumes the event.
        if (button == 0 && draggingMap) {
            draggingMap = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int x = (this.f_96543_ - WIDTH) / 2, y = (this.f_96544_ - HEIGHT) / 2;
        if (activeTab == Tab.DIPLOMACY) {
            int panelX = x + PAD, panelY = y + LIST_Y;
            if (mouseX >= panelX && mouseX < panelX + LIST_W && mouseY >= panelY && mouseY < panelY + LIST_H) {
                int maxFirst = Math.max(0, filteredFactions().size() - VISIBLE_RELATIONS);
                // One row per scroll event whatever the delta's size. Negative delta moves down
                // the list.
                firstRelation = Math.max(0, Math.min(maxFirst, firstRelation + (delta < 0 ? 1 : -1)));
                return true;
            }
        } else if (activeTab == Tab.CONQUER) {
            MapLayout layout = mapLayout(x, y);
            // Scrolling over the open menu returns false without zooming and without passing the
            // event to super.
            if (territoryMenuOpen && isInsideContextMenu(x, y, mouseX, mouseY)) return false;
            if (layout.contains(mouseX, mouseY)) {
                // Zoom keeps the centre chunk, so the map scales about its centre, not the cursor.
                if (delta > 0) zoomIn();
                else if (delta < 0) zoomOut();
                // A zero delta is reported as not handled.
                return delta != 0;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void zoomIn() {
        // The index is clamped to the ends of ZOOM_CELL_SIZES. The widget refresh follows either
        // way.
        if (zoomIndex < ZOOM_CELL_SIZES.length - 1) zoomIndex++;
        updateTabWidgets();
    }

    private void zoomOut() {
        if (zoomIndex > 0) zoomIndex--;
        updateTabWidgets();
    }

    private void sendTerritoryAction(FactionTerritoryActionPacket.Action action) {
        // Validity is checked again at the moment of the press instead of trusting the flags
        // computed during the last frame. The conditions match updateContextMenuButtons.
        if (selectedChunk == null || this.f_96541_ == null) return;
        MapContext context = mapContext();
        boolean valid = switch (action) {
            case CLAIM -> !own.hasTerritory() && isLeaderViewer() && own.viewerCanFactionAccess()
                    && factionNpcCount() >= data.territoryRequiredNpcs()
                    && isDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z())
                    && initialClaimAreaDiscovered(context.dimension(), selectedChunk.x(), selectedChunk.z())
                    && initialClaimAreaFree(context.dimension(), selectedChunk.x(), selectedChunk.z());
            case DELETE -> own.hasTerritory() && isLeaderViewer() && ownsChunk(context.dimension(), selectedChunk.x(), selectedChunk.z());
            case EXPAND -> own.hasTerritory() && own.viewerCanFactionAccess()
                    && canExpandClient(context.dimension(), selectedChunk.x(), selectedChunk.z());
        };
        if (!valid) return;
        // The request carries the map dimension and the selected chunk. This screen's own lookups
        // are not changed here.
        ModNetwork.CHANNEL.sendToServer(new FactionTerritoryActionPacket(action, context.dimension(), selectedChunk.x(), selectedChunk.z()));
        territoryMenuOpen = false;
        selectedChunk = null;
        updateContextMenuButtons();
    }

    private RelationHit relationHit(int x, int y, int mouseX, int mouseY) {
        // The geometry must match renderDiplomacyList exactly, or clicks would hit a different
        // tile than the one drawn.
        List<FactionDataPacket.Entry> others = filteredFactions();
        int panelX = x + PAD, panelY = y + LIST_Y;
        int innerX = panelX + 4, innerY = panelY + 4, rowW = LIST_W - 13;
        int relationStartX = innerX + rowW - RELATION_TILE * 3 - 4;
        if (mouseY < innerY || mouseY >= innerY + VISIBLE_RELATIONS * ROW_HEIGHT) return null;
        int row = (mouseY - innerY) / ROW_HEIGHT;
        int index = firstRelation + row;
        if (index < 0 || index >= others.size()) return null;
        int rowY = innerY + row * ROW_HEIGHT;
        // Only the 22 px band from rowY + 6, where the tiles are drawn, counts as a hit.
        if (mouseY < rowY + 6 || mouseY >= rowY + 28) return null;
        if (mouseX < relationStartX || mouseX >= relationStartX + RELATION_TILE * 3) return null;
        // Example: mouseX at relationStartX + 30 gives tile 1, NEUTRAL. The 2 px gap after each
        // tile counts toward the tile on its left.
        int tile = (mouseX - relationStartX) / RELATION_TILE;
        FactionRelation relation = switch (tile) {
            case 0 -> FactionRelation.FRIENDLY;
            case 1 -> FactionRelation.NEUTRAL;
            default -> FactionRelation.WAR;
        };
        return new RelationHit(others.get(index), relation);
    }

    private List<FactionDataPacket.Entry> filteredFactions() {
        // The query is trimmed and lower-cased with Locale.ROOT, and names are lower-cased the
        // same way, so matching is a case-insensitive substring test.
        String query = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        List<FactionDataPacket.Entry> result = new ArrayList<>();
        for (FactionDataPacket.Entry entry : data.factions()) {
            // The viewer's own faction never appears in the list.
            if (entry.id().equals(own.id())) continue;
            if (!query.isEmpty() && !entry.name().toLowerCase(Locale.ROOT).contains(query)) continue;
            result.add(entry);
        }
        // Sorting is by name ignoring case. List.sort is stable, so equal names keep their packet
        // order.
        result.sort(Comparator.comparing(FactionDataPacket.Entry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Every map calculation comes through here, so the first call on any path fixes the initial
     * view.
     */
    private MapContext mapContext() { initializeMapView(); return new MapContext(mapDimension, viewCenterX, viewCenterZ); }

    private void initializeMapView() {
        // Runs once per view. A view copied from a previous screen is already initialised and is
        // not reset.
        if (mapViewInitialized) return;
        MapContext base = baseMapContext();
        mapDimension = base.dimension();
        viewCenterX = base.centerX();
        viewCenterZ = base.centerZ();
        mapViewInitialized = true;
    }

    private MapContext baseMapContext() {
        // The first choice is the faction's territory centre. Without territory the player's
        // current chunk and dimension are used, and with no player the overworld origin.
        if (own.hasTerritory()) return new MapContext(own.territoryDimension(), own.territoryCenterX(), own.territoryCenterZ());
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            ChunkPos chunk = this.f_96541_.f_91074_.m_146902_();
            return new MapContext(this.f_96541_.f_91074_.m_9236_().m_46472_().m_135782_().toString(), chunk.f_45578_, chunk.f_45579_);
        }
        return new MapContext("minecraft:overworld", 0, 0);
    }

    /**
     * Example with origin 0,0: the map sits at 4,49 and is 292 x 270 px. The max(1, ...) keeps
     * width and height positive.
     */
    private MapLayout mapLayout(int x, int y) {
        int cell = ZOOM_CELL_SIZES[zoomIndex];
        int panelX = x + MAP_PANEL_INSET;
        int panelY = y + MAP_PANEL_Y;
        int panelW = WIDTH - MAP_PANEL_INSET * 2;
        int panelH = HEIGHT - MAP_PANEL_Y - MAP_PANEL_BOTTOM_GAP;
        return new MapLayout(panelX + MAP_PANEL_INSET, panelY + MAP_PANEL_INSET,
                Math.max(1, panelW - MAP_PANEL_INSET * 2), Math.max(1, panelH - MAP_PANEL_INSET * 2),
                cell);
    }

    private boolean isDiscovered(String dimension, int chunkX, int chunkZ) { return discoveredLookup.contains(new ChunkKey(dimension, chunkX, chunkZ)); }

    private FactionDataPacket.Entry territoryOwner(String dimension, int chunkX, int chunkZ) {
        return territoryOwnerLookup.get(new ChunkKey(dimension, chunkX, chunkZ));
    }

    /**
     * Checks all 25 chunks within 2 of the centre. Any claimed chunk, including the viewer's own,
     * fails the area.
     */
    private boolean initialClaimAreaFree(String dimension, int centerX, int centerZ) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (territoryOwner(dimension, centerX + dx, centerZ + dz) != null) return false;
        }
        return true;
    }

    /**
     * Each of the 25 chunks must be in the discovered set, in the same dimension string.
     */
    private boolean initialClaimAreaDiscovered(String dimension, int centerX, int centerZ) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (!isDiscovered(dimension, centerX + dx, centerZ + dz)) return false;
        }
        return true;
    }

    private boolean canExpandClient(String dimension, int chunkX, int chunkZ) {
        // Needs territory, unused expansions, a discovered and unclaimed target, and a valid
        // position by expansionTopologyValidClient.
        return own.hasTerritory() && own.territoryExpansionCount() < data.territoryMaxExpansions()
                && isDiscovered(dimension, chunkX, chunkZ)
                && territoryOwner(dimension, chunkX, chunkZ) == null
                && expansionTopologyValidClient(dimension, chunkX, chunkZ);
    }

    private boolean expansionTopologyValidClient(String dimension, int chunkX, int chunkZ) {
        // Layers are rings of equal Chebyshev distance max(|dx|, |dz|) from the territory centre.
        // Only the territory's dimension can be expanded into.
        if (!own.hasTerritory() || !own.territoryDimension().equals(dimension)) return false;
        int dx = Math.abs(chunkX - own.territoryCenterX()), dz = Math.abs(chunkZ - own.territoryCenterZ());
        int targetLayer = Math.max(dx, dz);
        // Layers 0 to 2 are the initial 5 x 5 claim, so expansion starts at layer 2 or beyond.
        if (targetLayer < 2) return false;
        // currentLayer becomes the outermost layer holding an owned chunk in this dimension.
        int currentLayer = 1;
        for (FactionDataPacket.TerritoryChunkEntry chunk : own.territoryChunks()) {
            if (!dimension.equals(chunk.dimension())) continue;
            currentLayer = Math.max(currentLayer, Math.max(
                    Math.abs(chunk.x() - own.territoryCenterX()),
                    Math.abs(chunk.z() - own.territoryCenterZ())));
        }
        // Example: centre 0,0 with the full 5 x 5 owned gives currentLayer 2. Target 3,0 is layer
        // 3; the radius-2 square is complete, and 2,0 is owned beside it, so it passes. Target 4,0
        // is layer 4 and fails here.
        if (targetLayer > currentLayer + 1) return false;
        // Moving to a new ring requires every chunk of the current square to be owned first.
        if (targetLayer > currentLayer && !squareCompleteClient(dimension, currentLayer)) return false;
        // The target must share an edge with an owned chunk. Touching only at a corner is not
        // enough.
        return ownsChunk(dimension, chunkX + 1, chunkZ) || ownsChunk(dimension, chunkX - 1, chunkZ)
                || ownsChunk(dimension, chunkX, chunkZ + 1) || ownsChunk(dimension, chunkX, chunkZ - 1);
    }

    private boolean squareCompleteClient(String dimension, int radius) {
        // Checks (2r + 1)^2 chunks, for example 25 for radius 2 and 49 for radius 3.
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (!ownsChunk(dimension, own.territoryCenterX() + dx, own.territoryCenterZ() + dz)) return false;
        }
        return true;
    }

    private boolean ownsChunk(String dimension, int x, int z) { return ownTerritoryLookup.contains(new ChunkKey(dimension, x, z)); }

    private int chunkScreenX(MapLayout layout, MapContext context, int chunkX) {
        // Left pixel of a chunk's cell, with the centre chunk's cell centred on the layout.
        // Example: centre 150, cell 25, one chunk east gives floor(162.5) = 162.
        return (int) Math.floor(layout.centerX() + (chunkX - context.centerX()) * (double) layout.cell() - layout.cell() / 2.0D);
    }

    private int chunkScreenY(MapLayout layout, MapContext context, int chunkZ) {
        return (int) Math.floor(layout.centerY() + (chunkZ - context.centerZ()) * (double) layout.cell() - layout.cell() / 2.0D);
    }

    private HoveredChunk hoveredChunk(MapLayout layout, MapContext context, int mouseX, int mouseY) {
        // Inverse of chunkScreenX. Example: centre 150, cell 25, mouse at 160 gives floor(22.5 /
        // 25) = 0, the centre chunk; mouse at 163 gives floor(25.5 / 25) = 1.
        if (!layout.contains(mouseX, mouseY)) return null;
        double dx = mouseX - layout.centerX();
        double dz = mouseY - layout.centerY();
        int chunkX = context.centerX() + (int) Math.floor((dx + layout.cell() / 2.0D) / layout.cell());
        int chunkZ = context.centerZ() + (int) Math.floor((dz + layout.cell() / 2.0D) / layout.cell());
        return new HoveredChunk(chunkX, chunkZ);
    }

    private void fillChunkOverlay(GuiGraphics graphics, MapLayout layout, MapContext context, int chunkX, int chunkZ, int color, boolean discoveredOnly) {
        // With discoveredOnly set, undiscovered chunks get no overlay, so a preview never reveals
        // hidden ground.
        if (discoveredOnly && !isDiscovered(context.dimension(), chunkX, chunkZ)) return;
        int cx = chunkScreenX(layout, context, chunkX), cy = chunkScreenY(layout, context, chunkZ), cell = layout.cell();
        // Cells entirely outside the map are skipped.
        if (cx + cell <= layout.x() || cx >= layout.x() + layout.width() || cy + cell <= layout.y() || cy >= layout.y() + layout.height()) return;
        graphics.m_280509_(cx, cy, cx + cell, cy + cell, color);
    }

    private void drawVisibleTerritoryFrames(GuiGraphics graphics, MapLayout layout, MapContext context) {
        // The border is 2 px at every zoom here: 21 / 4 = 5, and min(2, 5) = 2.
        int thickness = Math.min(TERRITORY_FRAME_THICKNESS, Math.max(1, layout.cell() / 4));
        int radiusX = (int) Math.ceil(layout.width() / (2.0D * layout.cell())) + 1;
        int radiusZ = (int) Math.ceil(layout.height() / (2.0D * layout.cell())) + 1;
        for (int chunkZ = context.centerZ() - radiusZ; chunkZ <= context.centerZ() + radiusZ; chunkZ++) {
            for (int chunkX = context.centerX() - radiusX; chunkX <= context.centerX() + radiusX; chunkX++) {
                if (!isDiscovered(context.dimension(), chunkX, chunkZ)) continue;
                FactionDataPacket.Entry owner = territoryOwner(context.dimension(), chunkX, chunkZ);
                if (owner == null) continue;
                int cx = chunkScreenX(layout, context, chunkX);
                int cy = chunkScreenY(layout, context, chunkZ);
                int cell = layout.cell();
                if (cx + cell <= layout.x() || cx >= layout.x() + layout.width()
                        || cy + cell <= layout.y() || cy >= layout.y() + layout.height()) continue;
                // Owner colour with alpha forced to full.
                int color = 0xFF000000 | (owner.color() & 0xFFFFFF);
                // An edge is drawn only where the neighbour has a different owner or none, so
                // adjacent chunks of one faction join into a single outline. Neighbours are
                // checked whether or not they are discovered.
                if (!sameTerritoryOwner(owner, territoryOwner(context.dimension(), chunkX, chunkZ - 1))) {
                    graphics.m_280509_(cx, cy, cx + cell, cy + thickness, color);
                }
                if (!sameTerritoryOwner(owner, territoryOwner(context.dimension(), chunkX, chunkZ + 1))) {
                    graphics.m_280509_(cx, cy + cell - thickness, cx + cell, cy + cell, color);
                }
                if (!sameTerritoryOwner(owner, territoryOwner(context.dimension(), chunkX - 1, chunkZ))) {
                    graphics.m_280509_(cx, cy, cx + thickness, cy + cell, color);
                }
                if (!sameTerritoryOwner(owner, territoryOwner(context.dimension(), chunkX + 1, chunkZ))) {
                    graphics.m_280509_(cx + cell - thickness, cy, cx + cell, cy + cell, color);
                }
            }
        }
    }

    private static boolean sameTerritoryOwner(FactionDataPacket.Entry first, FactionDataPacket.Entry second) {
        // Compares ids. A null on either side means a different owner, so edges facing unclaimed
        // chunks are drawn.
        return first != null && second != null && first.id().equals(second.id());
    }

    /**
     * A 1 px frame inside the cell, skipped when the cell is entirely off the map.
     */
    private void drawChunkOutline(GuiGraphics graphics, MapLayout layout, MapContext context, int chunkX, int chunkZ, int color) {
        int cx = chunkScreenX(layout, context, chunkX), cy = chunkScreenY(layout, context, chunkZ), cell = layout.cell();
        if (cx + cell <= layout.x() || cx >= layout.x() + layout.width() || cy + cell <= layout.y() || cy >= layout.y() + layout.height()) return;
        graphics.m_280509_(cx, cy, cx + cell, cy + 1, color);
        graphics.m_280509_(cx, cy + cell - 1, cx + cell, cy + cell, color);
        graphics.m_280509_(cx, cy, cx + 1, cy + cell, color);
        graphics.m_280509_(cx + cell - 1, cy, cx + cell, cy + cell, color);
    }

    private void drawScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int total, int visible, int first) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF373737);
        if (total <= visible) return;
        int maxFirst = total - visible;
        // Example: height 236, 10 results, 6 visible gives a 141 px thumb and 95 px of travel.
        // First row 2 of 4 puts it at Math.round(47.5) = 48 px.
        int thumbH = Math.max(12, height * visible / total);
        int travel = height - thumbH;
        int thumbY = y + (int) Math.round(travel * ((double) first / maxFirst));
        graphics.m_280509_(x + 1, thumbY, x + width - 1, thumbY + thumbH, 0xFFC6C6C6);
        graphics.m_280509_(x + 1, thumbY, x + width - 2, thumbY + 1, 0xFFFFFFFF);
    }

    private int relationColor(FactionRelation relation) {
        return switch (relation) {
            case FRIENDLY -> 0xFF55FF55;
            case NEUTRAL -> 0xFFFFFF55;
            case WAR -> 0xFFFF5555;
        };
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // Centres by half the text width, measured with the screen's own font.
        graphics.m_280056_(this.f_96547_, text, centerX - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    /**
     * True only when the local player's m_20148_() equals own.ownerId(). It is false when no
     * player is present.
     */
    private boolean isLeaderViewer() { return this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_20148_().equals(own.ownerId()); }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 first closes an open menu. Only when no menu is open does it return to
        // FactionDetailScreen.
        if (keyCode == 256 && this.f_96541_ != null) {
            if (territoryMenuOpen) {
                territoryMenuOpen = false;
                selectedChunk = null;
                updateContextMenuButtons();
            } else this.f_96541_.m_91152_(new FactionDetailScreen(data, own, true));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * The dimension and centre chunk the map is drawn around.
     */
    private record MapContext(String dimension, int centerX, int centerZ) {}
    /**
     * Record equality over dimension and coordinates lets it serve as the key of the cache and the
     * lookups.
     */
    private record ChunkKey(String dimension, int x, int z) {}
    /**
     * Holds no dimension. It is always read together with the map's current dimension from
     * mapContext.
     */
    private record HoveredChunk(int x, int z) {}
    private record RelationHit(FactionDataPacket.Entry faction, FactionRelation relation) {}
    /**
     * startSample is inclusive and endSample exclusive, both in sample units within row.
     */
    private record TerrainRun(int row, int startSample, int endSample, int color) {}
    /**
     * sampledTerrain tells a tile read from a loaded chunk apart from a hashed fallback that
     * terrainTile may replace.
     */
    private record TerrainTile(int samples, List<TerrainRun> runs, boolean sampledTerrain) {}

    private record MapLayout(int x, int y, int width, int height, int cell) {
        /**
         * Half-open bounds, so the pixel at x + width is already outside.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
        /**
         * The centre is a double, so an odd width puts it on a half pixel.
         */
        private double centerX() { return x + width / 2.0D; }
        private double centerY() { return y + height / 2.0D; }
    }
}
