/*
 * Enumerates the animal kinds an animal pen can be set to, each with a lowercase id, a display
 * name and a product label. matches maps a live Animal to a kind with instanceof checks, and byId
 * turns a stored id back into a constant.
 */
package com.nortavex.workarea;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Horse;

public enum AnimalPenAnimalType {
    COW("cow", "Cow", "Milk"),
    SHEEP("sheep", "Sheep", "Shear"),
    PIG("pig", "Pig", "No Product"),
    CHICKEN("chicken", "Chicken", "Throw Eggs"),
    CAMEL("camel", "Camel", "No Product"),
    GOAT("goat", "Goat", "Milk"),
    HORSE("horse", "Horse", "No Product"),
    RABBIT("rabbit", "Rabbit", "No Product");

    private final String id;
    private final String displayName;
    private final String productLabel;

    AnimalPenAnimalType(String id, String displayName, String productLabel) {
        this.id = id;
        this.displayName = displayName;
        this.productLabel = productLabel;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String productLabel() {
        return productLabel;
    }

    /**
     * Because it uses instanceof, subclasses of the listed animal classes also match. The switch
     * has one arm per constant and no default, so a new constant needs a new arm to compile.
     */
    public boolean matches(Animal animal) {
        return switch (this) {
            case COW -> animal instanceof Cow;
            case SHEEP -> animal instanceof Sheep;
            case PIG -> animal instanceof Pig;
            case CHICKEN -> animal instanceof Chicken;
            case CAMEL -> animal instanceof Camel;
            case GOAT -> animal instanceof Goat;
            case HORSE -> animal instanceof Horse;
            case RABBIT -> animal instanceof Rabbit;
        };
    }

    /**
     * Compares ids case-insensitively, and a null or unknown id falls back to COW, so the result
     * is never null. For example, "Sheep" gives SHEEP and "llama" gives COW.
     */
    public static AnimalPenAnimalType byId(String id) {
        if (id != null) {
            for (AnimalPenAnimalType type : values()) {
                if (type.id.equalsIgnoreCase(id)) {
                    return type;
                }
            }
        }
        return COW;
    }
}
