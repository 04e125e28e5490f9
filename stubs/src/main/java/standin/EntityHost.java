// Stand-in host glue: the entity side of the host (vanilla entity types, saving/loading entities).
package standin;

import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;

/**
 * What the rest of the host calls on entities:
 * <ul>
 * <li>{@link #bootstrap()} at start-up (vanilla entity types and their attribute sets);</li>
 * <li>{@link #putAttributes} with the sets EntityAttributeCreationEvent collected;</li>
 * <li>{@link #save} / {@link #load} for world saves (NBT with "id").</li>
 * </ul>
 */
public final class EntityHost {
    private EntityHost() {
    }

    /** Loads the vanilla entity types (registering them) and their attribute sets. */
    public static void bootstrap() {
        EntityType.f_20532_.id();
        DefaultAttributes.m_22301_(EntityType.f_20532_);
    }

    /** The attribute sets mods gave in EntityAttributeCreationEvent. */
    public static void putAttributes(Map<EntityType<? extends LivingEntity>, AttributeSupplier> sets) {
        sets.forEach(DefaultAttributes::put);
    }

    /** The entity's full save tag (with "id"), or null for entities that are not saved. */
    @Nullable
    public static CompoundTag save(Entity entity) {
        CompoundTag tag = new CompoundTag();
        return entity.m_20223_(tag) ? tag : null;
    }

    /** A new entity made from a save tag (not yet added to the level); empty for unknown ids. */
    public static Optional<Entity> load(CompoundTag tag, Level level) {
        return EntityType.byId(tag.m_128461_("id")).map(type -> {
            Entity entity = type.m_20615_(level);
            if (entity != null) {
                entity.m_20258_(tag);
            }
            return entity;
        });
    }
}
