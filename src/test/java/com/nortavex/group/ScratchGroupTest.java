package com.nortavex.group;

import com.nortavex.HostTestBase;
import org.junit.jupiter.api.Test;

class ScratchGroupTest extends HostTestBase {
    @Test
    void scratch() {
        host.command("/spawnrec");
        host.tick(2);
        System.out.println("MSGS " + host.messages());
        host.pressKey("key.nortavex.group_management");
        host.tick(3);
        System.out.println("SCREEN " + host.minecraft().f_91080_);
        if (host.minecraft().f_91080_ != null) {
            System.out.println("TEXT " + net.minecraft.client.Minecraft.m_91087_().lastFrame().screen().shownText());
            System.out.println("WIDGETS " + host.minecraft().f_91080_.children().stream().map(w -> ((net.minecraft.client.gui.components.AbstractWidget) w).m_6035_().getString() + "@" + ((net.minecraft.client.gui.components.AbstractWidget) w).m_252754_()+","+((net.minecraft.client.gui.components.AbstractWidget) w).m_252907_()).toList());
        }
        host.releaseKey("key.nortavex.group_management");
        host.tick(2);
        System.out.println("SCREEN2 " + host.minecraft().f_91080_);
    }
}
