package com.nortavex.worker;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class FarmerTest extends HostTestBase {
    @Test
    void explore() {
        Villager villager = EntityType.f_20492_.m_20615_(host.level());
        villager.m_7678_(2.5D, 64D, 0.5D, 0F, 0F);
        host.level().m_7967_(villager);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 20));
        System.out.println("INTERACT " + host.interact(villager));
        host.tick();
        System.out.println("SCREEN " + host.minecraft().f_91080_);
        try { host.clickWidget("?"); } catch (Exception e) { System.out.println("W " + e.getMessage()); }
    }
}
