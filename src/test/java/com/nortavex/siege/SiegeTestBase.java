/*
 * Shared helpers for the siege tests. They deploy a weapon by using its item on the ground, set
 * the player's view angles, simulate a shift dismount through key presses and ticks, spawn owned
 * engineers and creepers, and read back inventory counts, messages and projectiles. Messages are
 * cleared before each test, so lastMessage only sees output from the current test.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;

import standin.LevelStore;
import standin.PlayerMessages;

/** What the siege tests share: deploying from the item, the player's look, engineers, reading the world. */
abstract class SiegeTestBase extends HostTestBase {
    /**
     * This is the Y of the ground's top block: deploy clicks at this height, and spawned mobs
     * stand one block above it.
     */
    static final int GROUND = LevelStore.SURFACE_Y;

    @BeforeEach
    void forgetMessages() {
        PlayerMessages.clear();
    }

    /** The player right-clicks the top of the ground block at (x, z) with the weapon's item. */
    <T extends SiegeWeaponEntity> T deploy(Item item, Class<T> type, int x, int z) {
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The click must return CONSUME; any other result fails the test before the lookup below
        // runs.
        assertEquals(InteractionResult.CONSUME, host.useItemOn(new BlockPos(x, GROUND, z), Direction.UP));
        // The last match of the level query is taken as the new weapon. If none exists, the index
        // is -1 and get throws.
        return all(type).get(all(type).size() - 1);
    }

    <T extends Entity> List<T> all(Class<T> type) {
        // Only entities inside x and z from -300 to 300 and y from -64 to 320 are returned.
        return host.level().m_6443_(type, new AABB(-300, -64, -300, 300, 320, 300), e -> true);
    }

    List<SiegeProjectileEntity> projectiles() {
        return all(SiegeProjectileEntity.class);
    }

    /** The mouse turns the player's view. */
    void look(float yaw, float pitch) {
        host.player().m_146922_(yaw);
        host.player().m_146926_(pitch);
    }

    /** Shift, held over a tick: the client tells the server, whose rider tick then gets off. */
    void dismount() {
        host.pressKey("key.sneak");
        host.tick(2);
        host.releaseKey("key.sneak");
        host.tick();
    }

    void give(ItemStack stack) {
        host.player().m_150109_().m_36054_(stack);
    }

    int count(Item item) {
        // Stack sizes are summed over every slot holding the item, so partial stacks add together;
        // the result is 0 when nothing matches.
        int n = 0;
        for (int i = 0; i < host.player().m_150109_().m_6643_(); i++) {
            ItemStack stack = host.player().m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        return n;
    }

    List<String> actionBar() {
        return PlayerMessages.actionBar();
    }

    String lastMessage() {
        // Returns null when no message was recorded, for example right after the per-test clear.
        return PlayerMessages.last() == null ? null : PlayerMessages.last().text();
    }

    /** A siege engineer of the player's, standing still where it is put. */
    RecruitEntity engineer(String name, double x, double z) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, GROUND + 1, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(RecruitProfession.GUARD);
        recruit.adminConfigureSpawnedCombatUnit(RecruitCombatClass.ENGINEER, false, false);
        recruit.setRecruitOrder(RecruitOrder.STAY);
        recruit.m_6593_(Component.m_237113_(name));
        host.level().m_7967_(recruit);
        return recruit;
    }

    Creeper creeper(double x, double z) {
        Creeper creeper = EntityType.f_20558_.m_20615_(host.level());
        creeper.m_7678_(x, GROUND + 1, z, 0.0F, 0.0F);
        host.level().m_7967_(creeper);
        return creeper;
    }

    /** Ticks until the projectile is gone; returns the last place it was seen. */
    Vec3 flyOut(SiegeProjectileEntity projectile) {
        Vec3 last = projectile.m_20182_();
        // The loop gives up after 300 ticks. Because last is read before each tick, it keeps the
        // position from the final tick before removal.
        for (int i = 0; i < 300 && !projectile.m_213877_(); i++) {
            last = projectile.m_20182_();
            host.tick();
        }
        return last;
    }

    static double horizontal(Vec3 a, Vec3 b) {
        // Only x and z count: for (0, y, 0) and (3, y', 4) the result is 5, whatever the heights.
        return Math.sqrt((a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_) + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }
}
