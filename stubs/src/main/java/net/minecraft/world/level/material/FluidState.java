// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.FluidState, only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Water and lava always report a source here, unlike Minecraft's flowing states.
 */
public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** isSource */
    public boolean m_76170_() {
        return source;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return !m_76178_() && standin.Tags.isIn(tag, fluid.getId());
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid.getId() + "}";
    }
}
