// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.DirectionProperty, only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name, List<Direction> values) {
        return new DirectionProperty(name, values);
    }
}
