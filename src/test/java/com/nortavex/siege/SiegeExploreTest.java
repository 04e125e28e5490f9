package com.nortavex.siege;

import com.nortavex.HostTestBase;
import com.nortavex.entity.*;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.*;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.*;

class SiegeExploreTest extends HostTestBase {
    @Test
    void explore() {
        PlayerMessages.clear();
        var p = host.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BALLISTA.get()));
        BlockPos ground = new BlockPos(0, LevelStore.SURFACE_Y, 4);
        System.out.println("use side: " + host.useItemOn(ground, Direction.NORTH));
        System.out.println("use up: " + host.useItemOn(ground, Direction.UP));
        System.out.println("msgs " + host.messages());
        var weapons = host.level().m_6443_(BallistaEntity.class, p.m_20191_().m_82400_(20), e -> true);
        System.out.println("weapons " + weapons + " hand=" + p.m_21205_());
        BallistaEntity b = weapons.get(0);
        System.out.println("pos " + b.m_20182_() + " yaw " + b.m_146908_());
        host.tick(5);
        System.out.println("pos after " + b.m_20182_());
        p.m_150109_().m_36054_(new ItemStack(ModItems.JAVELIN.get(), 3));
        System.out.println("interact " + host.interact(b));
        System.out.println("vehicle " + p.m_20202_() + " msgs " + host.messages());
        p.m_146922_(30f); p.m_146926_(-10f);
        host.tick(10);
        System.out.println("weapon yaw " + b.m_146908_() + " pitch " + b.m_146909_() + " player " + p.m_20182_());
        host.tapKey("key.attack");
        host.tick(1);
        var projs = host.level().m_6443_(SiegeProjectileEntity.class, p.m_20191_().m_82400_(50), e -> true);
        System.out.println("projs " + projs + " javelins " + p.m_150109_().m_8020_(1) + " msgs " + host.messages());
    }
}
