package com.nortavex.workarea;

import com.nortavex.HostTestBase;
import org.junit.jupiter.api.Test;

class ExploreTest extends HostTestBase {
    @Test
    void explore() {
        host.player().m_146926_(90.0F);
        host.tick();
        System.out.println("HIT " + host.minecraft().f_91077_);
        host.pressKey("key.nortavex.group_management");
        host.tick(3);
        System.out.println("SCREEN " + host.minecraft().f_91080_);
        host.clickWidget("Place Farm");
        host.tick(3);
        System.out.println("MSG " + host.messages());
        host.releaseKey("key.nortavex.group_management");
        host.tick(3);
        System.out.println("SCREEN " + host.minecraft().f_91080_);
        System.out.println("ENT " + host.level().m_8583_());
    }
}
