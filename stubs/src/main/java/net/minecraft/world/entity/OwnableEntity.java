// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.OwnableEntity, only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    /** getOwnerUUID */
    @Nullable
    UUID m_21805_();
}
