/*
 * Lists the blocks a mining area may lay as floor, each tied to its namespaced id string, a
 * display name and the block itself. byId turns a stored id back into a constant and falls back to
 * COBBLESTONE, which the mining config relies on to normalise its floor ids.
 */
package com.nortavex.workarea;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public enum MiningFloorBlockType {
    COBBLESTONE("minecraft:cobblestone", "Cobblestone", Blocks.f_50652_),
    COBBLED_DEEPSLATE("minecraft:cobbled_deepslate", "Cobbled Deepslate", Blocks.f_152551_),
    STONE("minecraft:stone", "Stone", Blocks.f_50069_),
    DIRT("minecraft:dirt", "Dirt", Blocks.f_50493_),
    OAK_PLANKS("minecraft:oak_planks", "Oak Planks", Blocks.f_50705_),
    SPRUCE_PLANKS("minecraft:spruce_planks", "Spruce Planks", Blocks.f_50741_),
    ANDESITE("minecraft:andesite", "Andesite", Blocks.f_50334_),
    DIORITE("minecraft:diorite", "Diorite", Blocks.f_50228_),
    GRANITE("minecraft:granite", "Granite", Blocks.f_50122_),
    NETHERRACK("minecraft:netherrack", "Netherrack", Blocks.f_50134_);

    private final String id;
    private final String displayName;
    private final Block block;

    MiningFloorBlockType(String id, String displayName, Block block) {
        this.id = id;
        this.displayName = displayName;
        this.block = block;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Block block() {
        return block;
    }

    /**
     * Exact, case-sensitive match on the id string; null or unknown ids such as minecraft:Stone
     * return COBBLESTONE rather than null.
     */
    public static MiningFloorBlockType byId(String id) {
        if (id != null) {
            for (MiningFloorBlockType value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
        }
        return COBBLESTONE;
    }
}
