package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.nortavex.HostTestBase;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.LevelStore;

class RecruitHireTest extends HostTestBase {
    @Test
    void hire() {
        Villager villager = EntityType.f_20492_.m_20615_(host.level());
        villager.m_7678_(2.5D, LevelStore.SURFACE_Y + 1, 0.5D, 0.0F, 0.0F);
        host.level().m_7967_(villager);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 12));
        host.tick();
        System.out.println("RESULT " + host.interact(villager));
        host.tick();
        System.out.println("SCREEN " + host.minecraft().f_91080_);
        host.clickWidget("Hire");
        host.tick(2);
        System.out.println("MSG " + host.messages());
        System.out.println("ENT " + host.level().m_8583_());
    }
}
