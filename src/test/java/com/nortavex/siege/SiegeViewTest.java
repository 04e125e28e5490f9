/*
 * Checks the client view while riding a siege weapon. The preview is measured by the vertex count
 * of one render type in the last frame, and the camera panel by the text shown on screens and the
 * HUD. The first test expects a preview only while use is held, shortened by a wall, a fixed ring
 * and cross for the trebuchet, and hidden behind an open screen. The second checks the trebuchet
 * camera's perspective, offset, debug buttons and saved file, and that all of them end with the
 * ride.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.nortavex.client.screen.CatapultCameraDebugScreen;
import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** S6: the trajectory preview while the use key is held, and S7: the catapult camera and its debug screen (V). */
class SiegeViewTest extends SiegeTestBase {
    private static final String CAMERA_DEBUG = "key.nortavex.catapult_camera_debug";

    private int previewVertices() {
        // Defaults to 0 when that render type drew nothing in the last frame.
        return host.minecraft().lastFrame().vertexCounts().getOrDefault(RenderType.m_110504_(), 0);
    }

    private List<String> screenText() {
        return host.minecraft().lastFrame().screen().shownText();
    }

    @Test
    void holdingUseShowsWhereTheShotGoes() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 4);
        look(0.0F, -10.0F);
        host.interact(ballista);
        host.tick(3);
        assertEquals(0, previewVertices());
        host.pressKey("key.use");
        host.tick();
        int open = previewVertices();
        // More than 40 vertices, that is over 20 two-vertex segments, separates a full arc from a
        // stub.
        assertTrue(open > 40, "a path of line segments: " + open);
        assertSame(ballista, host.player().m_20202_(), "holding use does not get off or use an item");

        // A wall ahead ends the path there.
        for (int y = GROUND + 1; y <= GROUND + 6; y++) {
            for (int x = -3; x <= 3; x++) {
                // The stone wall is 7 wide and 6 high at z 14, straight ahead of the ballista at z
                // 4 with yaw 0. Flag 3 both updates neighbours and sends the change to clients.
                host.level().m_7731_(new BlockPos(x, y, 14), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        host.tick();
        // The path must be cut without vanishing: above zero but under half of the open count.
        assertTrue(previewVertices() > 0 && previewVertices() < open / 2, "cut at the wall: " + previewVertices());
        host.releaseKey("key.use");
        host.tick();
        assertEquals(0, previewVertices());
        dismount();

        // The catapult marks its landing spot: a ring of 64 segments and a cross.
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 20, 4);
        host.interact(catapult);
        host.pressKey("key.use");
        host.tick(2);
        // The 64 ring segments plus the 2 cross lines use two vertices each, 132 in all.
        assertEquals(2 * (64 + 2), previewVertices());
        // Not while a screen is open.
        host.tapKey(CAMERA_DEBUG);
        host.tick();
        assertInstanceOf(CatapultCameraDebugScreen.class, host.minecraft().f_91080_);
        assertEquals(0, previewVertices());
        host.clickWidget("Done");
        host.releaseKey("key.use");
        dismount();

        CannonEntity cannon = deploy(ModItems.CANNON.get(), CannonEntity.class, -20, 4);
        host.interact(cannon);
        host.pressKey("key.use");
        host.tick(2);
        assertTrue(previewVertices() > 10, "the cannon shows its path too");
        host.releaseKey("key.use");
    }

    @Test
    void theCatapultCameraAndItsDebugScreen() throws Exception {
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 0, 6);
        host.interact(catapult);
        host.tick(2);
        assertSame(catapult, host.minecraft().m_91288_());
        assertEquals(CameraType.THIRD_PERSON_BACK, host.minecraft().f_91066_.m_92176_());

        host.tapKey(CAMERA_DEBUG);
        assertInstanceOf(CatapultCameraDebugScreen.class, host.minecraft().f_91080_);
        host.clickWidget("Reset");
        host.tick();
        assertTrue(screenText().containsAll(List.of("Catapult Cam", "Height +7.00", "Back 5.50")), screenText().toString());
        Vec3 at = catapult.m_20182_();
        // Yaw 0 faces +Z, so "Back 5.50" puts the camera at z -5.5 and 7 above the catapult, and
        // the vector must match exactly.
        assertEquals(at.m_82520_(0.0, 7.0, -5.5), host.minecraft().camera().m_90583_(), "above and behind the catapult");

        host.clickWidget("+");
        host.clickWidget("+");
        host.clickWidget("F");
        host.tick();
        // Each "+" adds 0.25 to the height (7.00 to 7.50), and "F" takes 0.25 off the back
        // distance (5.50 to 5.25).
        assertTrue(screenText().containsAll(List.of("Height +7.50", "Back 5.25")), screenText().toString());
        assertEquals(at.m_82520_(0.0, 7.5, -5.25), host.minecraft().camera().m_90583_());
        String saved = Files.readString(worldDir.resolve("config/nortavex-catapult-camera.properties"));
        // The settings are already on disk before Done is pressed, stored under the height and
        // translation keys.
        assertTrue(saved.contains("height=7.5") && saved.contains("translation=-5.25"), saved);
        for (int i = 0; i < 4; i++) {
            host.clickWidget("+");
        }
        host.tick();
        // Four more steps would give 8.50, so seeing 8.00 proves the height is capped at 8.
        assertTrue(screenText().contains("Height +8.00"), "held at 8: " + screenText());

        host.clickWidget("Done");
        host.tick();
        assertNull(host.minecraft().f_91080_);
        List<String> hud = host.minecraft().lastFrame().hud().shownText();
        assertTrue(hud.containsAll(List.of("Catapult Cam", "Height +8.00")), "the compact panel stays: " + hud);

        dismount();
        assertSame(host.localPlayer(), host.minecraft().m_91288_());
        assertEquals(CameraType.FIRST_PERSON, host.minecraft().f_91066_.m_92176_());
        assertTrue(!host.minecraft().lastFrame().hud().shownText().contains("Catapult Cam"));

        // V means nothing on another weapon.
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 10, 6);
        host.interact(ballista);
        host.tapKey(CAMERA_DEBUG);
        assertNull(host.minecraft().f_91080_);
        dismount();

        // The screen closes itself once the player is off the catapult (here: it is destroyed).
        host.interact(catapult);
        host.tick();
        host.tapKey(CAMERA_DEBUG);
        host.clickWidget("Reset");
        // With this flag set, one attack removes the catapult within two ticks, and the open debug
        // screen must then close on its own.
        host.player().m_150110_().f_35937_ = true;
        host.attack(catapult);
        host.tick(2);
        assertTrue(catapult.m_213877_());
        assertNull(host.minecraft().f_91080_);
    }
}
