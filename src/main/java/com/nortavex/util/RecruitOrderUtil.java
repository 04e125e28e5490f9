/*
 * Applies a recruit order, with extra handling for work orders. For a work order, the recruit is
 * first asked to hold a tool suited to its profession, and work is refused for professions outside
 * a fixed supported set.
 */
package com.nortavex.util;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.FishingRodItem;

/**
 * Applies an order to a recruit. Work orders first ask the recruit to hold its profession's tool
 * and are refused for professions without work behaviour.
 */
public final class RecruitOrderUtil {
    public static final int VFH_PROTECTED_PATCH_REVISION = 98;

    private RecruitOrderUtil() {}

    public enum Result {
        SUCCESS,
        NEEDS_AXE,
        NEEDS_PICKAXE,
        NEEDS_FISHING_ROD,
        WORK_NOT_IMPLEMENTED
    }

    /**
     * Only WORK orders get extra checks; any other order is stored directly. A refused work order
     * returns WORK_NOT_IMPLEMENTED before setRecruitOrder, so the recruit keeps its previous order
     * and directive.
     */
    public static Result apply(RecruitEntity recruit, RecruitOrder order) {
        if (order == RecruitOrder.WORK) {
            RecruitProfession profession = recruit.getRecruitProfession();
            if (profession == RecruitProfession.LUMBERJACK) {
                // Lumberjacks accept a stack in item tag f_271207_ or any AxeItem. Miners accept
                // only tag f_271360_, and fishermen accept any FishingRodItem.
                recruit.ensureMainHandItem(stack -> stack.m_204117_(ItemTags.f_271207_)
                        || stack.m_41720_() instanceof AxeItem);
            }
            if (profession == RecruitProfession.MINER) {
                recruit.ensureMainHandItem(stack -> stack.m_204117_(ItemTags.f_271360_));
            }
            if (profession == RecruitProfession.FISHERMAN) {
                recruit.ensureMainHandItem(
                        stack -> stack.m_41720_() instanceof FishingRodItem);
            }
            if (profession != RecruitProfession.FARMER && profession != RecruitProfession.ANIMAL_FARMER
                    && profession != RecruitProfession.LUMBERJACK
                    && profession != RecruitProfession.MINER
                    && profession != RecruitProfession.FISHERMAN
                    && profession != RecruitProfession.COOK
                    && profession != RecruitProfession.COURIER) {
                return Result.WORK_NOT_IMPLEMENTED;
            }
        }

        // Each accepted order also clears the tactical directive.
        recruit.setRecruitOrder(order);
        recruit.clearTacticalDirective();
        return Result.SUCCESS;
    }
}
