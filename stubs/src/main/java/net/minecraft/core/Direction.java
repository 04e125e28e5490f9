// Stand-in for Minecraft 1.20.1: net.minecraft.core.Direction, only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Gives the six block faces with their axis, unit steps and horizontal index. m_122407_ wraps a
 * negative value with floorMod, so -1 gives 3 and EAST. Minecraft instead takes the absolute value
 * of the remainder, so -1 gives 1 and WEST.
 */
public enum Direction {
    DOWN(Axis.Y, 0, -1, 0, -1),
    UP(Axis.Y, 0, 1, 0, -1),
    NORTH(Axis.Z, 0, 0, -1, 2),
    SOUTH(Axis.Z, 0, 0, 1, 0),
    WEST(Axis.X, -1, 0, 0, 1),
    EAST(Axis.X, 1, 0, 0, 3);

    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(Axis axis, int stepX, int stepY, int stepZ, int data2d) {
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public Axis m_122434_() {
        return axis;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** get2DDataValue: SOUTH 0, WEST 1, NORTH 2, EAST 3; vertical directions -1. */
    public int m_122416_() {
        return data2d;
    }

    public static Direction m_122407_(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public static Direction m_122402_(String name) {
        if (name == null) return null;
        for (Direction d : values()) {
            if (d.m_122433_().equals(name)) return d;
        }
        return null;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise around the Y axis (seen from above): NORTH, EAST, SOUTH, WEST. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Only a horizontal direction turns clockwise, not " + this);
        };
    }

    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Only a horizontal direction turns counter-clockwise, not " + this);
        };
    }

    @Override
    public String toString() {
        return m_122433_();
    }

    public enum Axis {
        X,
        Y,
        Z;

        public boolean m_122479_() {
            return this != Y;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
