package com.nortavex.worker;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class CookTest extends HostTestBase {
    @Test
    void explore() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity cook = setup.hire("Cook");
        setup.deploy("Place Kitchen", WorkerSetup.AREA_TARGET);
        WorkAreaSavedData.WorkArea kitchen = setup.areas().get(0);
        System.out.println("KITCHEN " + kitchen);
        setup.openManager(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ()));
        System.out.println("SCREEN " + host.minecraft().f_91080_ + " " + host.minecraft().f_91080_.children().stream().map(w -> w.m_6035_().getString()).toList());
        host.closeScreen();
        BlockPos furnace = new BlockPos(kitchen.minX(), 64, kitchen.minZ());
        BlockPos chest = new BlockPos(kitchen.maxX(), 64, kitchen.minZ());
        host.level().m_7731_(furnace, Blocks.f_50094_.m_49966_(), 3);
        Container c = setup.chest(chest, new ItemStack(Items.f_42579_, 8), new ItemStack(Items.f_42413_, 4));
        setup.order(cook, "Work");
        for (int i = 0; i < 40; i++) {
            host.tick(20);
            Container f = (Container) host.level().m_7702_(furnace);
            System.out.println("T " + i + " cook@" + cook.m_20183_() + " furnace " + f.m_8020_(0) + " " + f.m_8020_(1) + " " + f.m_8020_(2) + " chest " + c.m_8020_(0) + " " + c.m_8020_(1) + " " + c.m_8020_(2) + " carried " + cook.m_21205_() + " " + cook.getStorage().getStackInSlot(0));
        }
    }
}
