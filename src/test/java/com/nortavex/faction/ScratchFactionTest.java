package com.nortavex.faction;

import com.nortavex.HostTestBase;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.ClientHost;

class ScratchFactionTest extends HostTestBase {
    @Test
    void scratch() {
        host.tapKey("key.nortavex.faction_menu");
        host.tick();
        System.out.println("SCREEN1 " + host.minecraft().f_91080_);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 64));
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42660_, 1));
        host.clickWidget("Create Faction");
        host.tick();
        System.out.println("SCREEN2 " + host.minecraft().f_91080_);
        host.typeInto("Faction Name", "Alpha");
        host.tick();
        var screen = (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) host.minecraft().f_91080_;
        System.out.println("slots " + screen.menu().f_38839_.size());
        host.messages().forEach(System.out::println);
    }
}
