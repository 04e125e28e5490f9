package com.nortavex.worker;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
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
        setup.openManager(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ()));
        setup.click("Assign Worker", "Cook (Cook)", "Feed Villager");
        host.closeScreen();
        BlockPos chest = new BlockPos(kitchen.maxX(), 64, kitchen.minZ());
        Container c = setup.chest(chest, new ItemStack(Items.f_42405_, 9));
        Villager villager = EntityType.f_20492_.m_20615_(host.level());
        villager.m_7678_(8.5D, 64.0D, 12.5D, 0.0F, 0.0F);
        host.level().m_7967_(villager);
        setup.order(cook, "Work");
        for (int i = 0; i < 30; i++) {
            host.tick(10);
            System.out.println("T " + i + " cook@" + cook.m_20183_() + " vill@" + villager.m_20183_() + " inv " + villager.m_35311_().m_8020_(0) + " chest " + c.m_8020_(0) + " " + c.m_8020_(1) + " " + c.m_8020_(2) + " carried " + cook.m_21205_() + " " + cook.getStorage().getStackInSlot(0) + " mem " + villager.m_6274_().m_21952_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26370_));
        }
    }
}
