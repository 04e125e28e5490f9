/*
 * Builds the four specialization paths each recruit profession can choose and checks whether a
 * recruit may take one. definitionsFor pairs the profession's branch skills from
 * RecruitSkill.professionSkills with per-profession name, description and amplified-skill tables,
 * all indexed by path number 0 to 3. definitionFor and prerequisitesMet read from that list, and
 * canSelect adds the recruit's current path and unspent points on top. Definitions are rebuilt on
 * every call, not cached, so each call reflects the tables below.
 */
package com.nortavex.entity;

import java.util.List;

/** Server-side specialization branch metadata and prerequisite validation. */
public final class RecruitSpecialization {
    /**
     * Sentinel path value meaning no specialization has been chosen; canSelect only allows a
     * choice while the recruit's path equals it.
     */
    public static final int NONE = -1;
    /**
     * Valid path indices are 0 to PATH_COUNT - 1, matching the four entries that every table below
     * must supply.
     */
    public static final int PATH_COUNT = 4;
    /**
     * Both thresholds are checked in prerequisitesMet before any branch rank, so a level 20
     * recruit with 18 points spent is refused whatever its branch ranks are.
     */
    public static final int REQUIRED_LEVEL = 20;
    public static final int REQUIRED_SPENT = 19;
    public static final double CAPSTONE_BONUS = 0.10D;

    private RecruitSpecialization() {
    }

    /**
     * path is the index this definition occupies in definitionsFor; amplifiedSkill comes from
     * amplifiedFor and need not be the prerequisite branch.
     */
    public record Definition(int path, String displayName, String description,
            RecruitSkill amplifiedSkill, List<RecruitSkillTree.Prerequisite> prerequisites) {
        public Definition {
            // List.copyOf stores an unmodifiable list independent of the caller's list, and throws
            // NullPointerException for a null list or a null element.
            prerequisites = List.copyOf(prerequisites);
        }
    }

    public static List<Definition> definitionsFor(RecruitProfession profession) {
        // The profession's skill list must hold at least five entries, indices 0 to 3 being the
        // branches and index 4 the utility skill; a shorter list makes get throw
        // IndexOutOfBoundsException.
        List<RecruitSkill> branches = RecruitSkill.professionSkills(profession);
        RecruitSkill first = branches.get(0);
        RecruitSkill second = branches.get(1);
        RecruitSkill third = branches.get(2);
        RecruitSkill fourth = branches.get(3);
        RecruitSkill utility = branches.get(4);
        String[] names = namesFor(profession);
        String[] descriptions = descriptionsFor(profession);
        RecruitSkill[] amplified = amplifiedFor(profession, first, second, third, fourth, utility);
        // Paths 2 and 3 take the fourth and third branch as their prerequisite, so branch order is
        // not path order: for FARMER, path 2 is Field Foreman, needs rank 1 in the fourth branch
        // and amplifies the third.
        return List.of(
                definition(0, names[0], descriptions[0], amplified[0], first),
                definition(1, names[1], descriptions[1], amplified[1], second),
                definition(2, names[2], descriptions[2], amplified[2], fourth),
                definition(3, names[3], descriptions[3], amplified[3], third));
    }

    /**
     * Returns null rather than throwing for an index outside 0 to 3, which prerequisitesMet treats
     * as not met.
     */
    public static Definition definitionFor(RecruitProfession profession, int idx) {
        if (idx < 0 || idx >= PATH_COUNT) {
            return null;
        }
        return definitionsFor(profession).get(idx);
    }

    public static boolean prerequisitesMet(RecruitEntity recruit, int path) {
        // The recruit must be non-null here; canSelect checks that before calling.
        Definition def = definitionFor(recruit.getRecruitSkillProfession(), path);
        // The level and spent-point gates come first; after them every prerequisite must reach its
        // rank, and since definition adds one rank-1 prerequisite, any rank of 1 or more in that
        // branch passes.
        if (def == null || recruit.getRecruitLevel() < REQUIRED_LEVEL
                || RecruitSkillTree.pointsSpent(recruit) < REQUIRED_SPENT) {
            return false;
        }
        for (RecruitSkillTree.Prerequisite p : def.prerequisites()) {
            if (recruit.getSkillRank(p.skill()) < p.requiredRank()) {
                return false;
            }
        }
        return true;
    }

    public static boolean canSelect(RecruitEntity recruit, int path) {
        // Short-circuit order matters: the null check guards the later calls, and a recruit that
        // already has a path other than NONE or has no unspent points is refused before
        // prerequisites are evaluated.
        return recruit != null && recruit.getRecruitSpecializationPath() == NONE
                && recruit.getRecruitSkillPoints() > 0 && prerequisitesMet(recruit, path);
    }

    /**
     * Every definition gets exactly one prerequisite, rank 1 in the given branch skill.
     */
    private static Definition definition(int path, String name, String desc,
            RecruitSkill amplified, RecruitSkill branch) {
        return new Definition(path, name, desc, amplified,
                List.of(new RecruitSkillTree.Prerequisite(branch, 1)));
    }

    private static String[] namesFor(RecruitProfession profession) {
        // These switch expressions over the enum must be exhaustive, so a new RecruitProfession
        // constant needs a case here, in descriptionsFor and in amplifiedFor; each array position
        // is the path index.
        return switch (profession) {
            case FARMER -> new String[] { "Master Harvester", "Agronomist", "Field Foreman", "Specialty Grower" };
            case ANIMAL_FARMER -> new String[] { "Butcher", "Breeder", "Ranch Foreman", "Herd Master" };
            case LUMBERJACK -> new String[] { "Timber Master", "Forester", "Rapid Feller", "Woodland Keeper" };
            case MINER -> new String[] { "Ore Master", "Deep Miner", "Excavator", "Prospector" };
            case FISHERMAN -> new String[] { "Master Angler", "Treasure Fisher", "Rapid Fisher", "Deepwater Specialist" };
            case COOK -> new String[] { "Master Chef", "Provisioner", "Efficiency Expert", "Gourmet" };
            case COURIER -> new String[] { "Pathfinder", "Pack Master", "Express Courier", "Quartermaster" };
            case GUARD -> new String[] { "Duelist", "Sentinel", "Commander", "Veteran Guard" };
            case VANGUARD -> new String[] { "Fortress", "Shock Trooper", "Battle Leader", "Guardian" };
            case ARCHER -> new String[] { "Sniper", "Hunter", "Skirmisher", "Volley Master" };
            case CROSSBOWMAN -> new String[] { "Sharpshooter", "Siege Specialist", "Suppressor", "Vanguard Shooter" };
        };
    }

    private static String[] descriptionsFor(RecruitProfession profession) {
        return switch (profession) {
            case FARMER -> new String[] { "Push crop yield mastery further", "Master seed conservation",
                    "Maximize harvesting tempo", "Improve bonus seed output" };
            case ANIMAL_FARMER -> new String[] { "Improve butcher yield", "Improve feed conservation",
                    "Maximize ranch work tempo", "Improve wool/resource handling" };
            case LUMBERJACK -> new String[] { "Improve timber yield", "Improve sapling conservation",
                    "Maximize chopping tempo", "Improve forest resource recovery" };
            case MINER -> new String[] { "Improve ore fortune", "Improve vein sensing",
                    "Maximize mining tempo", "Improve tool-care expertise" };
            case FISHERMAN -> new String[] { "Improve double-catch chance", "Improve treasure sense",
                    "Maximize reel speed", "Improve cast/search reliability" };
            case COOK -> new String[] { "Improve meal yield", "Improve batch provisioning",
                    "Maximize kitchen tempo", "Improve fuel efficiency" };
            case COURIER -> new String[] { "Improve delivery movement", "Improve hauling endurance",
                    "Improve long-haul travel", "Improve careful handling" };
            case GUARD -> new String[] { "Improve sword mastery", "Improve owner protection",
                    "Improve formation discipline", "Improve riposte expertise" };
            case VANGUARD -> new String[] { "Improve shield mastery", "Improve shield-bash control",
                    "Improve front-line discipline", "Improve guardian defense" };
            case ARCHER -> new String[] { "Improve bow mastery", "Improve effective range",
                    "Improve skirmisher mobility", "Improve piercing-shot expertise" };
            case CROSSBOWMAN -> new String[] { "Improve crossbow mastery", "Improve heavy-bolt knockback",
                    "Improve reload speed", "Improve close-quarter shove" };
        };
    }

    /**
     * a to d arrive as the first to fourth branch skills in list order; for GUARD, path 1
     * amplifies the third branch and path 3 the utility skill, which no path uses as a
     * prerequisite.
     */
    private static RecruitSkill[] amplifiedFor(RecruitProfession profession, RecruitSkill a, RecruitSkill b,
            RecruitSkill c, RecruitSkill d, RecruitSkill utility) {
        // Per-profession mapping of each specialization path to the skill its capstone amplifies.
        return switch (profession) {
            case FARMER -> new RecruitSkill[] { a, b, c, d };
            case ANIMAL_FARMER -> new RecruitSkill[] { a, b, d, c };
            case LUMBERJACK -> new RecruitSkill[] { a, c, b, d };
            case MINER -> new RecruitSkill[] { a, d, b, c };
            case FISHERMAN -> new RecruitSkill[] { a, b, c, d };
            case COOK -> new RecruitSkill[] { a, d, c, b };
            case COURIER -> new RecruitSkill[] { a, b, utility, d };
            case GUARD -> new RecruitSkill[] { a, c, d, utility };
            case VANGUARD -> new RecruitSkill[] { a, c, d, utility };
            case ARCHER -> new RecruitSkill[] { a, b, utility, d };
            case CROSSBOWMAN -> new RecruitSkill[] { a, b, c, utility };
        };
    }
}
