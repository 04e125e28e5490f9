/*
 * Lays out a ten-node skill tree for one profession and decides whether a recruit may spend a
 * point on a skill. nodesFor places the common skills in tiers one to three and the profession's
 * five skills, by list index, in tiers three to five. Each node carries coordinates and
 * prerequisite ranks. canUpgrade checks free points, the rank cap and a level-20 spending cap,
 * then calls prerequisitesMet. That method rebuilds the tree to find the node, gates on
 * tierUnlocked, then checks each prerequisite rank.
 */
package com.nortavex.entity;

import java.util.ArrayList;
import java.util.List;

public final class RecruitSkillTree {
    public static final int CANVAS_WIDTH = 930;
    public static final int CANVAS_HEIGHT = 250;
    /**
     * Minimum recruit level per tier, used for non-combat recruits in tierUnlocked and returned by
     * tierRequiredLevel.
     */
    public static final int TIER_I_LEVEL = 1;
    public static final int TIER_II_LEVEL = 5;
    public static final int TIER_III_LEVEL = 9;
    public static final int TIER_IV_LEVEL = 13;
    public static final int TIER_V_LEVEL = 17;

    private RecruitSkillTree() {
    }

    public record Prerequisite(RecruitSkill skill, int requiredRank) {
        public Prerequisite {
            // Clamps into 1..MAX_RANK, so req(skill, 0) demands rank 1 and req(skill, 9) demands
            // rank 4.
            requiredRank = Math.max(1, Math.min(RecruitSkill.MAX_RANK, requiredRank));
        }
    }

    public record Node(
            RecruitSkill skill,
            int tier,
            int requiredLevel,
            int x,
            int y,
            List<Prerequisite> prerequisites
    ) {
        public Node {
            // Makes the list immutable; List.copyOf throws NullPointerException for a null list or
            // a null element.
            prerequisites = List.copyOf(prerequisites);
        }
    }

    /**
     * Builds a fresh tree on each call. For FARMER, uniqueI is Bountiful Harvest at tier 3, which
     * needs Armor Training and Pathfinder at rank 1. Swift Harvest (uniqueIII) then needs
     * Bountiful Harvest at rank 2.
     */
    public static List<Node> nodesFor(RecruitProfession profession) {
        List<RecruitSkill> unique = RecruitSkill.professionSkills(profession);
        RecruitSkill uniqueI = unique.get(0);
        RecruitSkill uniqueII = unique.get(1);
        RecruitSkill uniqueIII = unique.get(2);
        RecruitSkill uniqueIV = unique.get(3);
        RecruitSkill uniqueV = unique.get(4);

        List<Node> nodes = new ArrayList<>(10);
        nodes.add(node(RecruitSkill.VITALITY, 1, TIER_I_LEVEL, 20, 100));

        nodes.add(node(RecruitSkill.ARMOR_TRAINING, 2, TIER_II_LEVEL, 155, 36, req(RecruitSkill.VITALITY, 1)));
        nodes.add(node(RecruitSkill.PATHFINDER, 2, TIER_II_LEVEL, 155, 164, req(RecruitSkill.VITALITY, 1)));

        nodes.add(node(RecruitSkill.REGENERATION, 3, TIER_III_LEVEL, 300, 24, req(RecruitSkill.ARMOR_TRAINING, 1)));
        nodes.add(node(uniqueI, 3, TIER_III_LEVEL, 300, 100, req(RecruitSkill.ARMOR_TRAINING, 1), req(RecruitSkill.PATHFINDER, 1)));
        nodes.add(node(RecruitSkill.LESSER_FOOD, 3, TIER_III_LEVEL, 300, 176, req(RecruitSkill.PATHFINDER, 1)));

        nodes.add(node(uniqueII, 4, TIER_IV_LEVEL, 445, 24, req(uniqueI, 1), req(RecruitSkill.ARMOR_TRAINING, 2)));
        nodes.add(node(uniqueIII, 4, TIER_IV_LEVEL, 445, 100, req(uniqueI, 2)));
        nodes.add(node(uniqueIV, 4, TIER_IV_LEVEL, 445, 176, req(uniqueI, 1), req(RecruitSkill.PATHFINDER, 2)));

        // The capstone needs both outer tier-4 skills, uniqueII and uniqueIV, at rank 1, but not
        // uniqueIII.
        nodes.add(node(uniqueV, 5, TIER_V_LEVEL, 600, 100, req(uniqueII, 1), req(uniqueIV, 1)));
        return List.copyOf(nodes);
    }

    public static Node nodeFor(RecruitProfession profession, RecruitSkill skill) {
        if (skill == null) {
            return null;
        }
        // Linear scan over a newly built tree; it returns null for a skill that belongs to another
        // profession.
        for (Node node : nodesFor(profession)) {
            if (node.skill() == skill) {
                return node;
            }
        }
        return null;
    }

    public static boolean prerequisitesMet(RecruitEntity recruit, RecruitSkill skill) {
        if (recruit == null || skill == null) {
            return false;
        }
        Node node = nodeFor(recruit.getRecruitSkillProfession(), skill);
        if (node == null) {
            return false;
        }
        // The tier gate comes first, so a recruit holding every prerequisite rank still fails
        // until the tier unlocks.
        if (!tierUnlocked(recruit, node.tier(), node.requiredLevel())) {
            return false;
        }
        for (Prerequisite prerequisite : node.prerequisites()) {
            if (recruit.getSkillRank(prerequisite.skill()) < prerequisite.requiredRank()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A skill of another profession is rejected before points or ranks are read.
     */
    public static boolean canUpgrade(RecruitEntity recruit, RecruitSkill skill) {
        if (recruit == null || skill == null || !skill.appliesTo(recruit.getRecruitSkillProfession())) {
            return false;
        }
        // At level 20 without a chosen specialization path, spending stops at 19 points
        if (recruit.getRecruitLevel() >= 20
                && recruit.getRecruitSpecializationPath() == -1
                && pointsSpent(recruit) >= 19) {
            return false;
        }
        // Needs at least one free point and a rank below 4, so a rank-4 skill is refused even with
        // points left.
        return recruit.getRecruitSkillPoints() > 0
                && recruit.getSkillRank(skill) < RecruitSkill.MAX_RANK
                && prerequisitesMet(recruit, skill);
    }

    public static boolean tierUnlocked(RecruitEntity recruit, int requiredTier, int fallbackRequiredLevel) {
        if (recruit == null) {
            return false;
        }
        // Combat professions compare their advancement tier with the node's tier and ignore level.
        // Others compare level with the tier's level, so a level-12 farmer passes tier 3 (level 9)
        // but not tier 4 (level 13). The gate reads getRecruitProfession, while the tree is chosen
        // by getRecruitSkillProfession.
        if (recruit.getRecruitProfession().isCombat()) {
            return recruit.getCombatAdvancementTier() >= requiredTier;
        }
        return recruit.getRecruitLevel() >= fallbackRequiredLevel;
    }

    /**
     * Counts only the common skills and the current skill profession's five skills, so ranks
     * stored for other professions' skills are ignored. The maximum is 10 × 4 = 40.
     */
    public static int pointsSpent(RecruitEntity recruit) {
        if (recruit == null) {
            return 0;
        }
        int spent = 0;
        for (RecruitSkill skill : RecruitSkill.commonSkills()) {
            spent += recruit.getSkillRank(skill);
        }
        for (RecruitSkill skill : RecruitSkill.professionSkills(recruit.getRecruitSkillProfession())) {
            spent += recruit.getSkillRank(skill);
        }
        return spent;
    }

    public static int tierRequiredLevel(int tier) {
        return switch (tier) {
            case 1 -> TIER_I_LEVEL;
            case 2 -> TIER_II_LEVEL;
            case 3 -> TIER_III_LEVEL;
            case 4 -> TIER_IV_LEVEL;
            case 5 -> TIER_V_LEVEL;
            // Any tier outside 1..5, such as 0 or 6, maps to level 1.
            default -> TIER_I_LEVEL;
        };
    }

    private static Node node(RecruitSkill skill, int tier, int level, int x, int y, Prerequisite... requirements) {
        return new Node(skill, tier, level, x, y, List.of(requirements));
    }

    private static Prerequisite req(RecruitSkill skill, int rank) {
        return new Prerequisite(skill, rank);
    }
}
