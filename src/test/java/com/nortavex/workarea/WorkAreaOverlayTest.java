package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.client.workarea.ClientWorkAreaOverlay;
import com.nortavex.entity.FarmMarkerEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.ClientFrame;

/** W2: looking at a marker shows the area's outline and its details; the snapshot comes on login, respawn, dimension change. */
class WorkAreaOverlayTest extends WorkAreaTestBase {
    private FarmMarkerEntity placeFarmAndLookAtItsMarker() {
        deploy("Place Farm", 0, 0);
        FarmMarkerEntity marker = all(FarmMarkerEntity.class).get(0);
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.25D, 0.0D));
        return marker;
    }

    private int outlineVertices() {
        return host.minecraft().lastFrame().vertexCounts().getOrDefault(RenderType.m_110504_(), 0);
    }

    private List<String> hud() {
        return host.minecraft().lastFrame().hud().shownText();
    }

    @Test
    void lookingAtAMarkerShowsTheOutlineAndDetails() {
        placeFarmAndLookAtItsMarker();
        assertEquals(24, outlineVertices());
        assertEquals(List.of("Farm Area", "Work Area : 9 x 9 x 3", "Worker assigned : None", "Crop type : Not selected"), hud());

        // Looking away: neither.
        lookAt(new Vec3(20.0D, 70.0D, -30.0D));
        assertEquals(0, outlineVertices());
        assertTrue(hud().isEmpty());

        // A hidden frame drops the outline only; the details stay.
        FarmMarkerEntity marker = all(FarmMarkerEntity.class).get(0);
        openManager(marker);
        click("Enable Frame");
        host.closeScreen();
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.25D, 0.0D));
        assertEquals(0, outlineVertices());
        assertEquals("Farm Area", hud().get(0));
    }

    @Test
    void theSnapshotComesOnLoginRespawnAndDimensionChange() {
        FarmMarkerEntity marker = placeFarmAndLookAtItsMarker();
        Vec3 eye = marker.m_20182_().m_82520_(0.0D, 0.25D, 0.0D);

        // Login (the world is closed and opened again): the client starts empty and gets the areas.
        host.reload();
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(eye);
        assertEquals("Farm Area", hud().get(0));

        // Respawn and dimension change: the snapshot also puts back a lost marker.
        for (Runnable rebuild : List.<Runnable>of(host::respawn, host::changeDimension)) {
            ClientWorkAreaOverlay.clear();
            all(FarmMarkerEntity.class).forEach(m -> m.m_146870_());
            host.tick();
            assertTrue(all(FarmMarkerEntity.class).isEmpty());
            rebuild.run();
            host.tick();
            assertEquals(1, all(FarmMarkerEntity.class).size());
            host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
            lookAt(eye);
            ClientFrame frame = host.minecraft().lastFrame();
            assertFalse(frame.hud().shownText().isEmpty());
            assertEquals(24, outlineVertices());
        }
    }
}
