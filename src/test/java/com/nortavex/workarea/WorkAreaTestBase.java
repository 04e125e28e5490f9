package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModEntities;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;

import standin.ClientHost;
import standin.PlayerMessages;

/** The player's side of the work-area jobs: aim, place areas from the R menu, open and click managers. */
abstract class WorkAreaTestBase extends HostTestBase {
    static final String R = "key.nortavex.group_management";

    @BeforeEach
    void clearMessages() {
        PlayerMessages.clear();
    }

    /** Stands on the block above (x, 63, z), facing south and looking straight down at it. */
    void standOver(int x, int z) {
        host.player().m_7678_(x + 0.5D, 64.0D, z + 0.5D, 0.0F, 90.0F);
        host.tick();
    }

    /** Holds R, clicks a button of the Worker panel (switching to it when the menu shows Attack), releases R. */
    void rMenu(String button) {
        host.pressKey(R);
        host.tick(2);
        if (ClientHost.findWidget("Worker").f_93623_) {
            host.clickWidget("Worker");
        }
        host.clickWidget(button);
        host.tick(2);
        host.releaseKey(R);
        host.tick();
    }

    WorkAreaSavedData.WorkArea deploy(String button, int x, int z) {
        standOver(x, z);
        rMenu(button);
        return last();
    }

    List<WorkAreaSavedData.WorkArea> areas() {
        return WorkAreaSavedData.get(host.server()).getAreas(host.player().m_20148_(), "minecraft:overworld");
    }

    WorkAreaSavedData.WorkArea last() {
        List<WorkAreaSavedData.WorkArea> all = areas();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    WorkAreaSavedData.WorkArea area(int id) {
        return WorkAreaSavedData.get(host.server()).findArea(host.player().m_20148_(), id);
    }

    <T extends Entity> List<T> all(Class<T> type) {
        return java.util.stream.StreamSupport.stream(host.level().m_8583_().spliterator(), false)
                .filter(type::isInstance).map(type::cast).toList();
    }

    /** Stands 2 blocks north of the marker and shift + right-clicks it. */
    void openManager(Entity marker) {
        host.player().m_7678_(marker.m_20185_(), Math.floor(marker.m_20186_()) - 1.0D, marker.m_20189_() - 2.0D, 0.0F, 0.0F);
        host.tick();
        host.interact(marker, true);
        host.tick();
    }

    /** Clicks the labelled widget, then one tick delivers the request and the reply. */
    void click(String label) {
        assertTrue(host.clickWidget(label), label + " did not take the click");
        host.tick();
    }

    /** Clicks the n-th visible widget with this label (the rotate buttons have none: 0 = left, 1 = right). */
    void click(String label, int index) {
        AbstractWidget widget = visible().stream().filter(w -> label.equals(w.m_6035_().getString())).toList().get(index);
        if (widget.shownCenter() == null) {
            host.minecraft().renderFrame();
        }
        ClientHost.clickAt(widget.shownCenter()[0], widget.shownCenter()[1], 0);
        host.tick();
    }

    List<AbstractWidget> visible() {
        return screen().children().stream().map(AbstractWidget.class::cast).filter(w -> w.f_93624_).toList();
    }

    List<String> labels() {
        return visible().stream().map(w -> w.m_6035_().getString() + (w.f_93623_ ? "" : " (off)")).toList();
    }

    Screen screen() {
        return host.minecraft().f_91080_;
    }

    /** Replaces the name in the open manager's name box and saves it. */
    void rename(String name) {
        host.typeInto("Work Area Name", "");
        for (int i = 0; i < 64; i++) {
            ClientHost.typeKeyCode(259);
        }
        host.typeInto("Work Area Name", name);
        click("Save Work Area Name");
    }

    RecruitEntity recruit(RecruitProfession profession, String name, double x, double z) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(profession);
        recruit.m_6593_(net.minecraft.network.chat.Component.m_237113_(name));
        host.level().m_7967_(recruit);
        return recruit;
    }

    /** A pond of water from y 60 up to the surface (63) over the square (x0..x1, z0..z1). */
    void pond(int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 60; y <= 63; y++) {
                    host.level().m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
                }
            }
        }
    }

    /** Turns the player to look at a point. */
    void lookAt(Vec3 point) {
        Vec3 eye = host.player().m_146892_();
        double dx = point.f_82479_ - eye.f_82479_;
        double dy = point.f_82480_ - eye.f_82480_;
        double dz = point.f_82481_ - eye.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        host.player().m_7678_(host.player().m_20185_(), host.player().m_20186_(), host.player().m_20189_(), yaw, pitch);
        host.tick();
    }

    String lastMessage() {
        PlayerMessages.Message last = PlayerMessages.last();
        return last == null ? null : last.text();
    }
}
